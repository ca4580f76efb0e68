/*
 * Shows the signed-in user's name, email and profile image from ProfileViewModel, and links to the
 * reports, edit-profile and themes screens. The observers are built once in onCreate but attached
 * in onViewCreated to viewLifecycleOwner, so each new view gets its own subscriptions, which end
 * when that view is destroyed. Logout is started through the view model, and a progress bar is
 * shown. The UserLoggedOutEvent arrives on the Otto bus, and its handler hides the progress bar,
 * signs out of Facebook and Google, and moves to the authentication screen.
 */
package hu.jalvera.bdk.view.fragments.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.squareup.otto.Subscribe

import hu.jalvera.bdk.R
import hu.jalvera.bdk.event.authentication.UserLoggedOutEvent
import hu.jalvera.bdk.event.user.NoProfileImageEvent
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.repository.model.UserItem
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.profile.ProfileViewModel

import kotlinx.android.synthetic.main.fragment_profile.*

class ProfileFragment: BaseFragment() {

    private lateinit var viewModel: ProfileViewModel

    // These are kept as fields so one instance of each is reused each time the view is recreated.
    private lateinit var userItemObserver: Observer<UserItem?>
    private lateinit var profileImageUrlObserver: Observer<String?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        initObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null container no view is returned; the synthetic view properties are then null,
        // which is why the code reaches them with safe calls.
        return container?.inflateFragment(R.layout.fragment_profile)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        observe()
    }

    private fun initViews() {
        reportsButton?.setOnClickListener {
            navController.navigate(R.id.action_profileFragment_to_reportItemListFragment)
        }

        editProfileButton?.setOnClickListener {
            navController.navigate(R.id.action_profileFragment_to_editProfileFragment)
        }

        themesButton?.setOnClickListener {
            navController.navigate(R.id.action_profileFragment_to_themesFragment)
        }

        logoutButton?.setOnClickListener {
            viewModel.logout()
            // The bar stays visible until onUserLoggedOut or onNoProfileImage hides it.
            progressBar?.visible()
        }
    }

    private fun initObservers() {
        userItemObserver = Observer { userItem ->
            userItem?.let {
                usernameLabel?.text = it.fullName
                emailLabel?.text = it.email
            }
        }
        profileImageUrlObserver = Observer { url ->
            url?.let {
                profileImage?.setImageURI(it, context)
            }
        }
    }

    private fun observe() {
        viewModel.userItemLiveData.observe(viewLifecycleOwner, userItemObserver)
        viewModel.profileImageUrlLiveData.observe(viewLifecycleOwner, profileImageUrlObserver)
    }

    @Subscribe
    fun onUserLoggedOut(event: UserLoggedOutEvent) {
        progressBar?.gone()
        // Sign out of the third-party providers as well
        LoginManager.getInstance().logOut()
        // Builds the Google client from options that request email and an ID token for the
        // web_client_id string resource; requireActivity throws if the fragment is detached.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.web_client_id))
                .build()

        // The Task that signOut returns is not awaited, so navigation happens before the sign-out
        // finishes.
        GoogleSignIn.getClient(requireActivity(), gso).signOut()
        navController.navigate(R.id.action_profileFragment_to_authenticationFragment)
    }

    @Subscribe
    fun onNoProfileImage(event: NoProfileImageEvent) {
        progressBar?.gone()
    }
}
