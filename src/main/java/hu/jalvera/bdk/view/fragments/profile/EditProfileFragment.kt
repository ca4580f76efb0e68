/*
 * Lets the user change their password, set a profile picture from the camera or the gallery,
 * remove that picture, or delete the whole profile. Button handlers and confirmation dialogs show
 * the progress bar and pass each request to EditProfileViewModel. Results come back in two ways.
 * LiveData observers refresh the labels, image and password fields, and Otto @Subscribe handlers
 * hide the progress bar, show messages or reload the user data. Observers and launchers are built
 * in onCreate, while view lookups and observation wait for onViewCreated.
 */
package hu.jalvera.bdk.view.fragments.profile

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.facebook.drawee.view.SimpleDraweeView
import com.squareup.otto.Subscribe
import hu.jalvera.bdk.R
import hu.jalvera.bdk.event.authentication.PasswordDifficultyNotGoodEvent
import hu.jalvera.bdk.event.user.PasswordChangedEvent
import hu.jalvera.bdk.event.user.ProfileDeletedEvent
import hu.jalvera.bdk.event.user.ProfileImageUploadErrorEvent
import hu.jalvera.bdk.event.user.ProfileImageUploadedEvent
import hu.jalvera.bdk.event.user.ProfilePictureDeletedEvent
import hu.jalvera.bdk.extension.clearStackToDestination
import hu.jalvera.bdk.extension.contentUriToFile
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.extension.showMessage
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.repository.model.UserItem
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.profile.EditProfileViewModel
import java.io.File

class EditProfileFragment : BaseFragment() {

    private lateinit var viewModel: EditProfileViewModel
    /**
     * The four observers are created once in onCreate and attached again in observe whenever a
     * view is created, so a recreated view reuses the same instances.
     */
    private lateinit var userItemObserver: Observer<UserItem?>
    private lateinit var profileImageUrlObserver: Observer<String?>
    private lateinit var profileImageFileObserver: Observer<File?>
    private lateinit var passwordObserver: Observer<String?>
    /**
     * Camera capture is chained: a granted permission triggers cameraResultLauncher, which needs a
     * target URI from createProfileImageUri.
     */
    private lateinit var cameraPermissionResultLauncher: ActivityResultLauncher<String>
    private lateinit var cameraResultLauncher: ActivityResultLauncher<Uri>
    private lateinit var galleryResultLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment, so its data outlives
        // view recreation.
        viewModel = ViewModelProvider(this).get(EditProfileViewModel::class.java)
        initObservers()
        // registerForActivityResult must be called before the fragment is started, which is why
        // the launchers are registered here and not in onViewCreated.
        initResultLaunchers()
    }

    /**
     * With a null container nothing is inflated and null is returned.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = container?.inflateFragment(R.layout.fragment_edit_profile)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initDeleteProfileImageButton is not called here; userItemObserver attaches it only once
        // the loaded user has a profile image URL.
        initNewProfileImage()
        initSaveButton()
        initDeleteProfileButton()
        // Observation starts after the view exists because every observer calls requireView and is
        // bound to viewLifecycleOwner.
        observe()
    }

    private fun initNewProfileImage() {
        requireView().findViewById<Button>(R.id.newPicButton)?.setOnClickListener {
            // The positive button starts the camera flow through the permission request, and the
            // negative button starts the gallery picker.
            AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.set_profile_image_mode))
                    .setPositiveButton(getString(R.string.camera_button_label)) { _, _ ->
                        cameraPermissionResultLauncher.launch(Manifest.permission.CAMERA)
                    }
                    .setNegativeButton(getString(R.string.gallery_button_label)) { _, _ ->
                        val getIntent = Intent()
                        getIntent.type = "image/*"
                        getIntent.action = Intent.ACTION_GET_CONTENT
                        galleryResultLauncher.launch(getIntent)
                    }
                    .create()
                    .show()
        }
    }

    private fun initDeleteProfileImageButton() {
        // Tapping the picture itself offers deletion.
        requireView().findViewById<SimpleDraweeView>(R.id.profileImage)?.setOnClickListener {
            AlertDialog.Builder(requireContext())
                    .setMessage(R.string.delete_profile_pic_confirmation)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        requireView().findViewById<ProgressBar>(R.id.progressBar)
                                ?.visible()
                        // onProfilePictureDeleted does not hide the progress bar. It reloads the
                        // user data, and userItemObserver hides the bar once a non-null user
                        // arrives.
                        viewModel.deleteProfileImage()
                    }
                    .setNegativeButton(R.string.no) { _, _ -> }
                    .create()
                    .show()
        }
    }

    private fun initSaveButton() {
        requireView().findViewById<Button>(R.id.saveButton)?.setOnClickListener {
            val password = requireView().findViewById<EditText>(R.id.passwordEditText)
                    ?.text?.toString()
            val passwordCheck = requireView().findViewById<EditText>(R.id.confirmPasswordEditText)
                    ?.text?.toString()

            // Both fields empty or both absent means no password change, so only the user data is
            // saved. For example, "" and "" save directly, while "abc" and "" fall through to the
            // check below.
            if ((null == password && null == passwordCheck)
                    || "" == password && "" == passwordCheck
            ) {
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visible()
                viewModel.saveUserData()
                return@setOnClickListener
            }

            // This check requires at least 8 characters and an exact match. "secret12"/"secret12"
            // passes, "secret1" is too short, and "secret12"/"secret13" is rejected as a mismatch.
            if (null == password || password.length < 8 || password != passwordCheck) {
                showError(R.string.bad_passwords)
                return@setOnClickListener
            }

            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visible()
            // The new password is handed over before saveUserData runs, and the progress bar stays
            // visible until an event handler or observer hides it.
            viewModel.setPassword(password)
            viewModel.saveUserData()
        }
    }

    private fun initDeleteProfileButton() {
        requireView().findViewById<Button>(R.id.deleteProfileButton)?.setOnClickListener {
            AlertDialog.Builder(requireContext())
                    .setMessage(R.string.delete_profile_confirmation)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visible()
                        viewModel.deleteProfile()
                    }
                    .setNegativeButton(R.string.no) { _, _ -> }
                    .create()
                    .show()
        }
    }

    private fun initObservers() {
        // A null user item is ignored, so the progress bar stays visible until real data arrives.
        userItemObserver = Observer {
            if (it != null) {
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()

                if (it.profileImageUrl != null) {
                    initDeleteProfileImageButton()
                }
                // Each non-null user item overwrites the name and email labels.
                requireView().findViewById<TextView>(R.id.nameLabel)?.text = it.fullName
                requireView().findViewById<TextView>(R.id.emailLabel)?.text = it.email
            }
        }

        profileImageUrlObserver = Observer {
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
            requireView().findViewById<SimpleDraweeView>(R.id.profileImage)?.setImageURI(it, this)
        }

        // This observer previews the locally chosen file. A null value is skipped, so clearing the
        // file after a failed capture leaves the current picture on screen.
        profileImageFileObserver = Observer {
            if (null != it) {
                requireView().findViewById<SimpleDraweeView>(R.id.profileImage)?.setImageURI(
                        it.toUri(),
                        this
                )
            }
        }

        // Both fields get the same value, so a restored password still passes the match check in
        // initSaveButton.
        passwordObserver = Observer {
            if (null != it) {
                requireView().findViewById<EditText>(R.id.passwordEditText)?.setText(it)
                requireView().findViewById<EditText>(R.id.confirmPasswordEditText)?.setText(it)
            }
        }
    }

    private fun initResultLaunchers() {
        cameraPermissionResultLauncher = registerForActivityResult(
                ActivityResultContracts.RequestPermission()
        ) {
            // If permission is denied, nothing happens and no message is shown.
            if (it) {
                cameraResultLauncher.launch(createProfileImageUri())
            }
        }

        cameraResultLauncher = registerForActivityResult(
                ActivityResultContracts.TakePicture()
        ) {
            // The target file was already passed to the view model; a cancelled or failed capture
            // leaves it empty, so it is taken back and nothing is uploaded on save.
            if (!it) viewModel.setImageFile(null)
        }

        galleryResultLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
        ) {
            // A picker result without data, or a null result from contentUriToFile, leaves the
            // view model unchanged. The timestamp in the name keeps successive picks from sharing
            // a file name.
            it.data?.data?.let { uri ->
                requireContext().contentUriToFile(
                        uri,
                        "profile_image_${System.currentTimeMillis()}",
                        "jpg"
                )?.let { newFile ->
                    viewModel.setImageFile(newFile)
                }
            }
        }
    }

    private fun observe() {
        // Binding to viewLifecycleOwner removes these observers when the view is destroyed, so
        // requireView inside them only runs while a view exists.
        viewModel.userItemLiveData.observe(viewLifecycleOwner, userItemObserver)
        viewModel.profileImageUrlLiveData.observe(viewLifecycleOwner, profileImageUrlObserver)
        viewModel.profileImageFileLiveData.observe(viewLifecycleOwner, profileImageFileObserver)
        viewModel.passwordLiveData.observe(viewLifecycleOwner, passwordObserver)
    }

    private fun createProfileImageUri(): Uri {
        // createTempFile inserts a generated part between the prefix and the ".jpg" suffix, so
        // each capture gets a new file in the app's external Pictures directory.
        val file = File.createTempFile(
                "profile_image",
                ".jpg",
                requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
        // The target file is given to the view model before the camera writes to it. That is why
        // the TakePicture callback acts only on a failed capture.
        viewModel.setImageFile(file)
        // The camera app receives a content URI from FileProvider rather than a raw file path. The
        // authority string is what getUriForFile matches against a declared provider.
        return FileProvider.getUriForFile(requireContext(), "hu.jalvera.provider", file)
    }

    @Subscribe
    fun onPasswordChanged(event: PasswordChangedEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        showMessage(R.string.password_changed)
    }

    @Subscribe
    fun onPasswordDifficultyNotGood(event: PasswordDifficultyNotGoodEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        showError(R.string.password_difficulty_error)
    }

    @Subscribe
    fun onProfileImageUploadError(event: ProfileImageUploadErrorEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        showError(R.string.profile_image_upload_error)
    }

    @Subscribe
    fun onProfilePictureUploaded(event: ProfileImageUploadedEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        // Reloading the user data after an upload feeds userItemObserver and the image URL
        // observer with the server's new state.
        viewModel.getUserData()
    }

    @Subscribe
    fun onProfilePictureDeleted(event: ProfilePictureDeletedEvent) {
        viewModel.getUserData()
    }

    @Subscribe
    fun onProfileDeleted(event: ProfileDeletedEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        // After the profile is deleted, navigation leaves for authenticationFragment through
        // navController.
        navController.clearStackToDestination(R.id.authenticationFragment)
    }
}
