/*
 * Runs the photo step of a report flow: the user attaches one image, either shot with the camera
 * or picked from the gallery, and its URI and coordinates are stored in TakePhotoViewModel. For a
 * camera shot, a click asks for permissions, then a temp file and its FileProvider URI are created
 * and parked in the view model, and the camera writes into that file; from Android Q the file is
 * then copied into MediaStore. Coordinates come from the image's EXIF data, and for camera shots
 * fall back to the device's last known location. The view model's image URI LiveData drives the
 * preview and header, so the screen reflects whatever the result callbacks store.
 */
package hu.jalvera.bdk.view.fragments.report

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.location.LocationServices

import hu.jalvera.bdk.R
import hu.jalvera.bdk.enums.analytics.EventName
import hu.jalvera.bdk.enums.analytics.PropertyName
import hu.jalvera.bdk.enums.analytics.PropertyValue
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.logEvent
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.view.custom.HeaderView
import hu.jalvera.bdk.view.custom.PagerIndicatorView
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.report.TakePhotoViewModel

import java.io.File

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.launch

/**
 * Second of five pages; the page indicator marks index 1 as this screen.
 */
class TakePhotoFragment : BaseFragment() {

    /**
     * Scoped with ViewModelProvider(this), so the temp file pair and the chosen image survive
     * configuration changes that can happen while the camera or picker is in front.
     */
    private lateinit var viewModel: TakePhotoViewModel

    /**
     * All launchers are registered from onCreate, because the Activity Result API throws if
     * registration happens once the fragment is started, as it would inside a click handler.
     */
    private lateinit var takePictureResultLauncher: ActivityResultLauncher<Uri>
    private lateinit var galleryResultLauncher: ActivityResultLauncher<Intent>
    private lateinit var multiplePermissionResultLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Registered inside initGalleryResultLauncher; its callback ignores whether the permission was
     * granted and always opens the picker.
     */
    private lateinit var mediaLocationPermissionResultLauncher: ActivityResultLauncher<String>

    /**
     * Built in onCreate but attached to viewLifecycleOwner in observe(), so its requireView()
     * calls only run while a view exists.
     */
    private lateinit var reportImageUriObserver: Observer<Uri>

    /**
     * Order matters only in that every launcher must exist before onViewCreated wires the click
     * listeners that launch them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(TakePhotoViewModel::class.java)
        initObserver()
        initTakePictureLauncher()
        initGalleryResultLauncher()
        initMultiplePermissionLauncher()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null container no view is returned, so onViewCreated and its listeners never run.
        return container?.inflateFragment(R.layout.fragment_take_photo)
    }

    /**
     * observe() comes last; LiveData then delivers any image already held, such as one restored
     * after rotation, to the freshly built preview.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setOnClickListeners()
        initPageIndicator()
        observe()
    }

    /**
     * Camera result: on success the temp pair stored before launch is read back. From Q the photo
     * is exported to MediaStore and that URI is used; below Q the FileProvider URI is used
     * directly. Coordinates are taken from EXIF, else from the last known location.
     */
    private fun initTakePictureLauncher() {
        takePictureResultLauncher = registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { isWritten ->
            if (isWritten) {
                //Photo written successfully
                val (tempFile, tempUri) = viewModel.getTempFileAndUri()
                // If the view model no longer holds the pair, the written photo is ignored and
                // nothing changes.
                if (tempFile != null && tempUri != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // A failed MediaStore insert yields null, so neither the image nor
                        // coordinates are set.
                        saveImageApi29(tempFile)?.let { exportedUri ->
                            viewModel.setReportImageUri(exportedUri)
                            // A coroutine is needed because getMyLocation suspends until the
                            // location task answers.
                            launch {
                                viewModel.setCoordinates(
                                    getLatLongFromImageUri(exportedUri) ?: getMyLocation()
                                )
                            }
                        }
                    } else {
                        viewModel.setReportImageUri(tempUri)
                        launch {
                            viewModel.setCoordinates(getLatLongFromImageUri(tempUri) ?: getMyLocation())
                        }
                    }
                }
            } else {
                //Photo write was aborted
                viewModel.setReportImageUri(null)
                // On cancel both the preview URI and the temp pair are cleared, which also resets
                // the header to the prompt through the observer.
                viewModel.setTempFileAndUri(null, null)
            }
        }
    }

    /**
     * Gallery result: a cancelled picker gives no data URI, leaving the image and coordinates as
     * the click handler cleared them.
     */
    private fun initGalleryResultLauncher() {
        galleryResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val replyUri = result.data?.data
            if (replyUri != null) {
                viewModel.setReportImageUri(replyUri)
                // No location fallback here: without EXIF coordinates the value stays null.
                getLatLongFromGalleryImageUri(replyUri)?.let { coordinates ->
                    viewModel.setCoordinates(coordinates)
                }
            }
        }
        // Permission callback for the gallery path; whatever the answer, it builds an
        // ACTION_OPEN_DOCUMENT intent for any image type.
        mediaLocationPermissionResultLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
            val intent = Intent().apply {
                type = "image/*"
                action = Intent.ACTION_OPEN_DOCUMENT
            }
            galleryResultLauncher.launch(intent)
        }
    }

    /**
     * Camera permission result: one denied entry stops the flow silently. An empty result map
     * passes the loop, and the camera is still launched.
     */
    private fun initMultiplePermissionLauncher() {
        multiplePermissionResultLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            permissions.forEach { entry ->
                if (!entry.value) {
                    //At least one of the permissions was denied
                    return@registerForActivityResult
                }
            }

            //Permissions granted
            val (tempFile, tempUri) = createTempFileAndUri()
            // Stored before launch so the TakePicture callback, which only receives a boolean, can
            // find the file it wrote into.
            viewModel.setTempFileAndUri(tempFile, tempUri)
            takePictureResultLauncher.launch(tempUri)
        }
    }

    private fun setOnClickListeners() {
        // Camera button: the location permissions make both the EXIF read and the getMyLocation
        // fallback possible, since the camera path only runs once all of them are granted.
        requireView().findViewById<ImageView>(R.id.imageViewPhoto)?.setOnClickListener {
            var permissions =
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            // From Android Q the media location permission is asked too, so that the photo's EXIF
            // position can be read unredacted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) permissions = permissions.plus(
                Manifest.permission.ACCESS_MEDIA_LOCATION
            )
            multiplePermissionResultLauncher.launch(permissions)

            // Logged on every click, whatever the permission outcome.
            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.CAMERA,
                PropertyName.SCREEN to PropertyValue.TAKE_PHOTO
            )
        }

        requireView().findViewById<ImageView>(R.id.imageViewGallery)?.setOnClickListener {
            // Clearing first means a cancelled pick leaves the page empty rather than showing the
            // previous photo.
            viewModel.setReportImageUri(null)
            viewModel.setCoordinates(null)

            // The media location permission (from Android Q; older ones answer at once) is asked
            // first, so that the picked image's EXIF position can be read unredacted; the picker
            // opens on either answer.
            mediaLocationPermissionResultLauncher.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)

            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.GALLERY,
                PropertyName.SCREEN to PropertyValue.TAKE_PHOTO
            )
        }

        requireView().findViewById<ImageView>(R.id.backToTypeSelectorButton)?.setOnClickListener {
            navController.navigate(R.id.action_takePhotoFragment_to_typeSelectorFragment)

            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.BACK,
                PropertyName.SCREEN to PropertyValue.TAKE_PHOTO
            )
        }

        // The report is saved before leaving so the next page sees the chosen image and
        // coordinates.
        requireView().findViewById<ImageView>(R.id.nextToLocationModeButton)?.setOnClickListener {
            viewModel.saveReport()
            navController.navigate(R.id.action_takePhotoFragment_to_locationModeFragment)

            firebaseAnalytics.logEvent(
                EventName.BUTTON_CLICKED,
                PropertyName.BUTTON to PropertyValue.NEXT,
                PropertyName.SCREEN to PropertyValue.TAKE_PHOTO
            )
        }
    }

    /**
     * Indicator with five pages; the callback gets the tapped index, saves the report, then
     * navigates only if the view model says data for that target is present. For example tapping
     * index 2 with data goes to location mode; index 1 is this page and only logs.
     */
    private fun initPageIndicator() {
        requireView().findViewById<PagerIndicatorView>(R.id.pageIndicatorView)?.attach(5) {
            viewModel.saveReport()
            with(viewModel) {
                if (isNecessaryDataProvided(it)) {
                    when (it) {
                        0 -> {
                            navController.navigate(R.id.action_takePhotoFragment_to_typeSelectorFragment)
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.ONE,
                                PropertyName.SCREEN to PropertyValue.TAKE_PHOTO
                            )
                        }
                        1 -> {
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.TWO,
                                PropertyName.SCREEN to PropertyValue.TAKE_PHOTO
                            )
                        }
                        2 -> {
                            navController.navigate(R.id.action_takePhotoFragment_to_locationModeFragment)
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.THREE,
                                PropertyName.SCREEN to PropertyValue.TAKE_PHOTO
                            )
                        }
                        3 -> {
                            navController.navigate(R.id.action_takePhotoFragment_to_addCommentFragment)
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.FOUR,
                                PropertyName.SCREEN to PropertyValue.TAKE_PHOTO
                            )
                        }
                        4 -> {
                            navController.navigate(R.id.action_takePhotoFragment_to_summaryFragment)
                            firebaseAnalytics.logEvent(
                                EventName.BUTTON_CLICKED,
                                PropertyName.BUTTON to PropertyValue.FIVE,
                                PropertyName.SCREEN to PropertyValue.TAKE_PHOTO
                            )
                        }
                    }
                } else {
                    // Any index failing isNecessaryDataProvided shows the missing-data error and
                    // stays here.
                    showError(getString(R.string.missing_data))
                }
            }
        }
        // Marks this page as the current one in the indicator.
        requireView().findViewById<PagerIndicatorView>(R.id.pageIndicatorView)
            ?.active = 1
    }

    private fun initObserver() {
        // A non-null URI shows the thanks header with no subtext; null restores the prompt and its
        // subtext. The preview is always updated, including to empty.
        reportImageUriObserver = Observer { imageUri ->
            requireView().findViewById<SimpleDraweeView>(R.id.eventImagePreview)
                ?.setImageURI(imageUri, this)
            if (imageUri != null) {
                requireView().findViewById<HeaderView>(R.id.headerView)
                    ?.headerText = getString(R.string.label_photo_thanks)
                requireView().findViewById<HeaderView>(R.id.headerView)
                    ?.headerSubtext = null
            } else {
                requireView().findViewById<HeaderView>(R.id.headerView)
                    ?.headerText = getString(R.string.label_photo_please_take)
                requireView().findViewById<HeaderView>(R.id.headerView)
                    ?.headerSubtext = getString(R.string.label_take_photo_2)
            }
        }
    }

    private fun observe() {
        viewModel.reportImageUriLiveData.observe(viewLifecycleOwner, reportImageUriObserver)
    }

    /**
     * Creates the camera target in the app's external Pictures/ReportImages folder. createTempFile
     * adds random characters after the time-based prefix, so names do not clash. If
     * getExternalFilesDir returns null, createTempFile falls back to the default temp directory.
     */
    private fun createTempFileAndUri(): Pair<File, Uri> {
        val filePath = Environment.DIRECTORY_PICTURES + "/ReportImages"
        val storageDir = requireContext().getExternalFilesDir(filePath)
        if (storageDir == null || !storageDir.exists()) storageDir?.mkdirs()

        val tempFile = File.createTempFile("report${System.currentTimeMillis()}", ".jpg", storageDir)
        // FileProvider throws unless this authority and the folder are declared in the app's
        // provider configuration.
        val tempUri = FileProvider.getUriForFile(requireContext(), "hu.jalvera.provider", tempFile)
        return Pair(tempFile, tempUri)
    }

    // Copies the file into shared Pictures storage through the MediaStore API
    private fun saveImageApi29(imageFileToExport: File): Uri? {
        // Inserts a pending MediaStore row on the primary shared volume, copies the whole file
        // into it, then clears the pending flag; returns the new URI, or null when insert fails.
        val volumeName = "external_primary"
        val relativeLocation = Environment.DIRECTORY_PICTURES + "/ReportImages"

        val contentUri =
            MediaStore.Images.Media.getContentUri(volumeName)

        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, imageFileToExport.name)
            put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation)
            // While pending, the item is hidden from other apps, so no one sees a half-written
            // image.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }

        val resolver = requireContext().contentResolver
        val uri = resolver.insert(contentUri, contentValues)

        uri?.let {
            // readBytes loads the full photo into memory before writing.
            resolver.openFileDescriptor(uri, "w")?.use { pfd ->
                // Write data into the pending image.
                ParcelFileDescriptor.AutoCloseOutputStream(pfd).write(imageFileToExport.readBytes())
            }

            // Only IS_PENDING is sent in the update, so the name and path set at insert stay as
            // they are.
            contentValues.clear()
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, contentValues, null, null)
        }

        return uri
    }

    /**
     * Returns [latitude, longitude] from the image's EXIF data, or null when the stream cannot be
     * opened or the GPS tags are missing or invalid. The column dump and EXIF log lines only write
     * to Logcat.
     */
    private fun getLatLongFromImageUri(uri: Uri): DoubleArray? {
        logImageColumnsAndValues(uri)

        // From Android Q location EXIF tags are redacted unless the original is requested, which the
        // media location permission asked with the camera's allows; the stream below opens it.
        val original = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.setRequireOriginal(uri) else uri

        val resolver = requireContext().contentResolver

        Log.d("EXIF", "persPerms: ${resolver.persistedUriPermissions}")

        resolver.openInputStream(original)?.use { inputStream ->

            val exifInterface = ExifInterface(inputStream)

            Log.d("EXIF", "dateTime: ${exifInterface.getAttribute(ExifInterface.TAG_DATETIME)}")
            Log.d(
                "EXIF",
                "latLong: ${
                    exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE)
                }, ${
                    exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)
                }"
            )

            // ExifInterface.latLong yields a two-element array, or null without usable GPS tags.
            return exifInterface.latLong
        }

        return null
    }

    /**
     * Same EXIF read for picked images. Because the user may deny the permission on this path, the
     * original is requested only when it was granted; otherwise the redacted stream is read and
     * coordinates are likely null.
     */
    private fun getLatLongFromGalleryImageUri(uri: Uri): DoubleArray? {
        val resolver = requireContext().contentResolver
        // The original, with its location tags, is asked for only with the media location
        // permission, which opening it needs.
        val original = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) MediaStore.setRequireOriginal(uri) else uri
        resolver.openInputStream(original)?.use { inputStream ->
            val exifInterface = ExifInterface(inputStream)

            Log.d("EXIF", "dateTime: ${exifInterface.getAttribute(ExifInterface.TAG_DATETIME)}")
            Log.d(
                "EXIF",
                "latLong: ${
                    exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE)
                }, ${
                    exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)
                }"
            )

            return exifInterface.latLong
        }

        return null
    }

    /**
     * For debug purposes only.
     */
    private fun logImageColumnsAndValues(uri: Uri) {
        // Queries every column (null projection) and logs each name and value from the first row,
        // reading each value by its column type. Blob values are logged with the array's default
        // string form.
        val cursor = requireContext().contentResolver.query(
            uri,
            null,
            null,
            null,
            null
        )
        cursor?.use {
            cursor.moveToFirst()

            val columnNames = cursor.columnNames
            columnNames?.forEach { columnName ->
                Log.d("EXIF", "columnName: $columnName")

                val columnIndex = cursor.getColumnIndex(columnName)

                // Null checks come first in each branch so SQL NULLs log as null instead of a
                // default such as 0.
                val columnValue = when (cursor.getType(columnIndex)) {
                    Cursor.FIELD_TYPE_INTEGER -> {
                        if (cursor.isNull(columnIndex)) null else cursor.getInt(columnIndex)
                    }
                    Cursor.FIELD_TYPE_FLOAT -> {
                        if (cursor.isNull(columnIndex)) null else cursor.getFloat(columnIndex)
                    }
                    Cursor.FIELD_TYPE_STRING -> {
                        if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                    }
                    Cursor.FIELD_TYPE_BLOB -> {
                        if (cursor.isNull(columnIndex)) null else cursor.getBlob(columnIndex)
                    }
                    Cursor.FIELD_TYPE_NULL -> null
                    else -> if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                }
                Log.d("EXIF", "columnValue: $columnValue")
            }
        }
    }

    /**
     * Wraps the fused provider's one-shot lastLocation task. It resumes exactly once: with
     * [latitude, longitude], or with null when no cached fix exists or the task fails.
     */
    private suspend fun getMyLocation(): DoubleArray? = suspendCoroutine { continuation ->
        LocationServices.getFusedLocationProviderClient(requireContext())
            .lastLocation
            .addOnSuccessListener { location: Location? ->
                if (location != null) {
                    continuation.resume(doubleArrayOf(location.latitude, location.longitude))
                } else {
                    continuation.resume(null)
                }

            }
            .addOnFailureListener {
                continuation.resume(null)
            }
    }
}
