/*
 * Walks the reporting flow through MainActivity as a user would. It registers and logs in through
 * the harness, opens drawer row 0 to reach the type selector, then moves through the photo,
 * location, comment and summary screens by clicking their buttons and waiting for each navigation
 * destination. Robolectric does not play every part of the platform: permission answers, activity
 * results, content resolver streams, network callbacks and the started service are driven by hand
 * through shadows, in the order the app meets them. Assertions read the ReportUploadRepository's
 * live data, the Room rows and what the harness's server recorded.
 */
package hu.jalvera.bdk

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.Environment
import android.provider.MediaStore
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.maps.model.LatLng
import hu.jalvera.bdk.repository.PlacesRepository
import hu.jalvera.bdk.repository.ReportUploadRepository
import hu.jalvera.bdk.repository.model.ImageFile
import hu.jalvera.bdk.repository.model.ReportUploadData
import hu.jalvera.bdk.viewModel.report.MapViewModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets a new instance, so a new harness and server, and accounts registered in one test
 * never carry over to the next.
 */
@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {
    private val app = AppHarness().startServer()
    private val email = "bejelento@example.com"

    @After
    fun tearDown() = app.close()

    private fun string(id: Int) = app.activity.getString(id)

    /**
     * Reads the report being built as the repository's LiveData holds it now, without waiting;
     * callers wait for the screen first.
     */
    private fun report() = app.get<ReportUploadRepository>().reportUploadDataLiveData.value!!

    private fun text(id: Int) = app.view<TextView>(id).text.toString()

    /**
     * With a null type it stops at the type selector; otherwise it picks the row at that position
     * and goes on to the photo screen.
     */
    private fun startReport(type: Int? = 0) {
        app.registerAccount(email)
        app.launch()
        app.logIn(email)
        app.openMenuRow(0)
        app.awaitDestination(R.id.typeSelectorFragment)
        type ?: return
        pickType(type)
        app.click(R.id.nextToTakePhotoButton)
        app.awaitDestination(R.id.takePhotoFragment)
    }

    private fun pickType(position: Int) {
        // Clicking the row's item view goes through the adapter's click handling as a tap would,
        // and the settle lets the dialog or navigation it triggers show.
        app.view<RecyclerView>(R.id.eventTypeRecyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        app.settle(300)
    }

    /** A JPEG as a camera writes it, with the GPS position in its EXIF if given, shared as a content Uri. */
    private fun photo(name: String, position: LatLng?): Uri {
        val file = File(app.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name)
        // A 40 by 30 bitmap is enough, because the tests check URIs, EXIF tags and that some image
        // shows, never the pixels.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        position?.let { ExifInterface(file).apply { setLatLong(it.latitude, it.longitude) }.saveAttributes() }
        // The authority must match the FileProvider that AppHarness recreates at launch, and the
        // file must lie under a path that provider shares, or getUriForFile throws.
        return FileProvider.getUriForFile(app.activity, "hu.jalvera.provider", file)
    }

    /**
     * Serves the picture at [uri] as Android 10 and later do: its location tags, those of [shot],
     * only when its original is asked for.
     */
    private fun serveOriginal(uri: Uri, shot: Uri) {
        val resolver = app.activity.contentResolver
        // Only a read of the setRequireOriginal form of the URI yields the tagged shot, while a
        // plain read yields the untagged copy, so a geocoded address proves the app asked for the
        // original.
        shadowOf(resolver).registerInputStreamSupplier(MediaStore.setRequireOriginal(uri)) { resolver.openInputStream(shot) }
    }

    /** Picks a photo taken at Fő utca 12 from the gallery, as the document picker returns it. */
    private fun pickGalleryPhoto(): Uri {
        app.click(R.id.imageViewGallery)
        val request = shadowOf(app.activity).lastRequestedPermission
        // The gallery path asks for exactly one permission, ACCESS_MEDIA_LOCATION, which the
        // platform requires before it serves an original's location.
        assertEquals(listOf(Manifest.permission.ACCESS_MEDIA_LOCATION), request.requestedPermissions.toList())
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION)
        // Robolectric neither shows nor answers the prompt, so the grant is recorded and the
        // activity's callback is called with the same request code.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.settle(300)
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        // The document picker must start only after the permission answer comes back.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val uri = photo("gallery.jpg", null)
        serveOriginal(uri, photo("original.jpg", LatLng(47.5012, 19.0393)))
        // Delivers the picked URI as the picker's result, against the same intent the app started.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(app.waitUntil { app.visibleTexts().contains(string(R.string.label_photo_thanks)) })
        return uri
    }

    /** Photo from the gallery, its geocoded address, a comment: on to the summary. */
    private fun fillReport(): Uri {
        startReport()
        val picture = pickGalleryPhoto()
        // The address must arrive before the photo screen is left, so that the location screen has
        // it to show.
        awaitGeocoding()
        app.click(R.id.nextToLocationModeButton)
        app.awaitDestination(R.id.locationModeFragment)
        app.click(R.id.nextToAddCommentButton)
        app.awaitDestination(R.id.addCommentFragment)
        app.type(R.id.descriptionEditText, "Kátyú a buszmegállóban")
        app.click(R.id.nextToSummaryButton)
        app.awaitDestination(R.id.summaryFragment)
        return picture
    }

    /** Waits for the stand-in's reverse geocoding answer to reach the app. */
    private fun awaitGeocoding() = assertTrue(app.waitUntil { app.get<PlacesRepository>().reverseGeocodingResultsLiveData.value != null })

    /** The report and picture stored in Room. */
    private fun stored() = app.room { Pair<ReportUploadData?, ImageFile?>(reportUploadDataDao().get(), imageFileDao().get()) }

    /**
     * True once Fresco has set an image in the preview's hierarchy; the harness's drawing rounds
     * let the fade-in advance.
     */
    private fun pictureShown() = app.view<SimpleDraweeView>(R.id.eventImagePreview).hierarchy.hasImage()

    /**
     * The host's child fragment manager holds the destination fragments, and its primary
     * navigation fragment is the one on screen.
     */
    private fun currentFragment(): Fragment =
        (app.activity.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    @Test
    fun typeSelectorRecordsTheTypeAndDialsForDanger() {
        startReport(type = null)
        // With no type picked, going forward is refused and the missing data dialog shows.
        app.click(R.id.nextToTakePhotoButton)
        assertEquals(string(R.string.missing_data), app.takeDialogMessage())
        app.click(102)
        assertEquals(string(R.string.missing_data), app.takeDialogMessage())

        pickType(3)
        // Row 3 starts a phone call, and with nothing resolving the dial intent the app shows
        // call_error instead.
        assertEquals(string(R.string.call_error), app.takeDialogMessage())
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse(string(R.string.emergency_phone_number_uri)))
        // Registering a dialer for this exact intent lets the app's resolution succeed on the
        // second pick.
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(dial,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dialer" } })
        pickType(3)
        assertEquals(dial.data, shadowOf(app.activity).nextStartedActivity.data)
        // The recorded type is the row position plus one: row 3 gives 4 here, and row 0 gives 1
        // below.
        assertEquals(4, report().eventTypeId)

        // A quick second tap, after the selection redraw but before the list is laid out again, is
        // not taken for a row.
        val row = app.view<RecyclerView>(R.id.eventTypeRecyclerView).findViewHolderForAdapterPosition(0)!!
        row.itemView.performClick()
        // Runs queued main-thread tasks one at a time, at most 20, and stops once the row has lost
        // its adapter position, the moment between the redraw and the next layout.
        repeat(20) { if (row.adapterPosition != RecyclerView.NO_POSITION) shadowOf(Looper.getMainLooper()).runOneTask() }
        row.itemView.performClick()
        app.click(R.id.nextToTakePhotoButton)
        app.awaitDestination(R.id.takePhotoFragment)
        // The type is still 1 from the first tap, so the tap made at NO_POSITION changed nothing.
        assertEquals(1, report().eventTypeId)
    }

    @Test
    fun galleryPhotoIsShownAndItsPositionGeocoded() {
        startReport()
        val uri = pickGalleryPhoto()
        // The repository keeps the URI the picker returned, not the original's.
        assertEquals(uri, app.get<ReportUploadRepository>().reportImageUriLiveData.value)
        assertTrue(app.waitUntil { pictureShown() })
        awaitGeocoding()
        app.click(R.id.nextToLocationModeButton)
        app.awaitDestination(R.id.locationModeFragment)
        assertEquals("1011 Budapest, Fő utca 12", text(R.id.addressLabel))
        with(report()) {
            // gpsX holds the latitude and gpsY the longitude, both from the original's EXIF, and
            // the street and house number are split out of the geocoded address.
            assertEquals(listOf(47.5012, 19.0393, "Fő utca", "12"), listOf(gpsX, gpsY, street, houseNumber))
        }
    }

    @Test
    fun cameraPhotoAsksPermissionsAndIsWrittenThroughTheFileProvider() {
        startReport()
        app.click(R.id.imageViewPhoto)
        val request = shadowOf(app.activity).lastRequestedPermission
        // The camera path asks for several permissions, ACCESS_MEDIA_LOCATION among them, and all
        // of them are granted at once.
        assertTrue(Manifest.permission.ACCESS_MEDIA_LOCATION in request.requestedPermissions)
        shadowOf(app.activity.application).grantPermissions(*request.requestedPermissions)
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        app.settle(300)
        val camera = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The app hands the camera a FileProvider URI to write into, through the EXTRA_OUTPUT
        // extra.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("hu.jalvera.provider", output.authority)
        // The camera writes its picture, taken at Andrássy út 60, through the app's FileProvider.
        val shot = photo("shot.jpg", LatLng(47.5066, 19.0654))
        val resolver = app.activity.contentResolver
        resolver.openOutputStream(output)!!.use { out -> resolver.openInputStream(shot)!!.use { it.copyTo(out) } }
        // The device's media store, where the app copies the picture, reads back what was written.
        val exported = Uri.parse("content://media/external_primary/images/media/1")
        // A plain read of the media store entry yields an untagged copy, while serveOriginal makes
        // its original read return the tagged shot.
        shadowOf(resolver).registerInputStream(exported, resolver.openInputStream(photo("redacted.jpg", null)))
        serveOriginal(exported, shot)
        // The camera's result carries no data, because the app already knows the file from the
        // output URI it passed.
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        assertTrue(app.waitUntil { app.visibleTexts().contains(string(R.string.label_photo_thanks)) })
        // Once the copy is made, the repository points at the media store entry, not at the
        // FileProvider file.
        assertEquals(exported, app.get<ReportUploadRepository>().reportImageUriLiveData.value)
        awaitGeocoding()
        app.click(R.id.nextToLocationModeButton)
        // The address comes from the shot's tags, read through the media store original.
        assertEquals("1062 Budapest, Andrássy út 60", text(R.id.addressLabel))
    }

    @Test
    fun locationIsSearchedPickedOnTheMapOrTypedOffline() {
        startReport()
        // The photo step is skipped, so the location screen is reached here without a picture.
        app.click(R.id.nextToLocationModeButton)
        app.awaitDestination(R.id.locationModeFragment)
        app.click(R.id.locationButton)
        app.awaitDestination(R.id.selectLocationFragment)
        app.type(R.id.predictionEditText, "váci utca")
        val predictions = app.view<RecyclerView>(R.id.predictionsRecyclerView)
        // Typing runs the prediction search against the server, and this query must yield exactly
        // one prediction.
        assertTrue(app.waitUntil { predictions.adapter?.itemCount == 1 })
        predictions.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        awaitGeocoding()
        app.settle(500)
        app.click(R.id.nextButton)
        app.awaitDestination(R.id.locationModeFragment)
        assertEquals("1052 Budapest, Váci utca 19", text(R.id.addressLabel))
        // gpsX keeps the latitude of the picked prediction.
        assertEquals(47.49402, report().gpsX)

        // Granted before the map screen opens, because no permission request is answered by hand
        // on this path.
        shadowOf(app.activity.application).grantPermissions(
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        app.click(R.id.mapButton)
        app.awaitDestination(R.id.mapFragment)
        // The map needs the Play services app to draw and answer taps; its tap goes to the view
        // model as the map's click listener hands it on.
        ViewModelProvider(currentFragment())[MapViewModel::class.java].setLatLng(LatLng(47.50656, 19.06541))
        // The screen shows the geocoded address of the set point once the server answers.
        assertTrue(app.waitUntil { text(R.id.selectedLocation).contains("Andrássy") })
        app.click(R.id.saveButton)
        app.awaitDestination(R.id.locationModeFragment)
        // The zip code and the place are stored separately, while the address label shows the zip
        // code followed by the place.
        assertEquals(listOf(47.50656, 19.06541, "1062", "Budapest, Andrássy út 60", "Andrássy út", "60"),
            with(report()) { listOf(gpsX, gpsY, zipCode, place, street, houseNumber) })

        // Without a network, the typed text is taken as it stands: it becomes the place, and the
        // zip code stays null.
        app.network(false)
        app.click(R.id.locationButton)
        app.awaitDestination(R.id.selectLocationFragment)
        app.type(R.id.predictionEditText, "Kossuth tér 1")
        app.click(R.id.nextButton)
        app.awaitDestination(R.id.locationModeFragment)
        assertEquals(listOf("Kossuth tér 1", null), with(report()) { listOf(place, zipCode) })
    }

    @Test
    fun commentIsStored() {
        fillReport()
        // The comment is kept in the repository's report and also shown on the summary screen.
        assertEquals("Kátyú a buszmegállóban", report().eventDescription)
        assertEquals("Kátyú a buszmegállóban", text(R.id.descriptionText))
    }

    @Test
    fun onlineSendPostsTheReportAndItsPictureThenThanksOpensANewReport() {
        fillReport()
        assertEquals("1011 Budapest, Fő utca 12", text(R.id.textViewAddress))
        assertTrue(app.waitUntil { pictureShown() })
        app.click(R.id.sendButton)
        app.awaitDestination(R.id.thanksFragment)
        // The upload runs asynchronously, so the test polls the server's record of this account's
        // reports.
        assertTrue(app.waitUntil { app.server.reportsOf(email).isNotEmpty() })
        val sent = app.server.reportsOf(email).single()
        // The server receives the zip code and place as separate fields, with the coordinates
        // taken from the gallery original's tags.
        assertEquals(listOf(1, "Kátyú a buszmegállóban", "Budapest, Fő utca 12", "1011", 47.5012, 19.0393),
            listOf("event_type_id", "event_description", "address_place", "address_zipcode", "address_gps_x", "address_gps_y")
                .map { sent[it] })
        // The picture arrives in a separate upload, filed under the id the server gave the report.
        assertTrue(app.waitUntil { app.server.pictureOf((sent["id"] as Number).toInt()) != null })
        app.click(R.id.imageViewNewReport)
        app.awaitDestination(R.id.typeSelectorFragment)
    }

    @Test
    fun offlineSendStoresTheReportAndTheServiceSendsItWhenTheNetworkReturns() {
        val picture = fillReport()
        // With the network cut before sending, the app keeps the report in Room instead of posting
        // it.
        app.network(false)
        app.click(R.id.sendButton)
        app.awaitDestination(R.id.thanksFragment)
        assertTrue(app.waitUntil { stored().first != null })
        assertEquals("Kátyú a buszmegállóban", stored().first!!.eventDescription)
        // Room keeps the picked URI as a string next to the report.
        assertEquals(picture.toString(), stored().second!!.imageUri)
        // The app asked for OfflineReportService, and Robolectric records that request without
        // starting it, so the test builds the service from that intent and runs one start command.
        val start = shadowOf(app.activity.application).nextStartedService
        val service = Robolectric.buildService(OfflineReportService::class.java, start).create().startCommand(0, 1).get()
        // The foreground notification's text is the in-progress message, and nothing has reached
        // the server yet.
        assertEquals(string(R.string.offline_report_notification_message_wip),
            shadowOf(service).lastForegroundNotification.extras.getString("android.text"))
        assertTrue(app.server.reportsOf(email).isEmpty())

        app.network(true)
        // When the network callbacks report the network back, the service posts the report and
        // then stops itself.
        assertTrue(app.waitUntil { shadowOf(service).isStoppedBySelf })
        val sent = app.server.reportsOf(email).single()
        assertTrue(app.waitUntil { app.server.pictureOf((sent["id"] as Number).toInt()) != null })
        val notifications = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications
        // One of the posted notifications must carry the sent message.
        assertTrue(notifications.any { it.extras.getString("android.text") == string(R.string.offline_report_notification_message_sent) })
        // After sending, Room holds neither the report nor its picture.
        assertEquals(Pair(null, null), stored())
        // The thanks screen's actualities button must still lead to the actualities list.
        app.click(R.id.imageViewActualities)
        app.awaitDestination(R.id.actualitiesFragment)
    }
}
