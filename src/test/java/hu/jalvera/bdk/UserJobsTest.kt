/*
 * Drives whole user journeys through the launched activity against the harness's server: the
 * user's report list, report detail and full-screen picture, push notifications, actualities and
 * their themes, the guide pager, the terms web page, and the profile with its editing. Each test
 * registers an account and logs in, mostly through loggedIn, then moves between destinations with
 * openMenuRow and awaitDestination. It checks both the views and, through app.api with the stored
 * token, what the server holds. The private helpers cover list rows (scrolling, counting, reading
 * text), pull-to-refresh, small JPEG images and multipart parts, and waiting until Fresco shows a
 * given URL. tearDown closes the harness after each test.
 */
package hu.jalvera.bdk

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.RemoteMessage
import hu.jalvera.bdk.repository.ReportsRepository
import hu.jalvera.bdk.repository.UserItemRepository
import hu.jalvera.bdk.viewModel.ReportItemsViewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UserJobsTest {
    /**
     * Started per test instance, so every test begins with an empty server.
     */
    private val app = AppHarness().startServer()
    private val email = "teszt@example.com"
    /**
     * Read from the preferences on each access, so it changes after login and is null once the
     * account is deleted.
     */
    private val token get() = app.get<BDKPreferences>().accessToken

    @After
    fun tearDown() = app.close()

    private fun string(id: Int) = app.activity.getString(id)

    private fun color(id: Int) = app.activity.getColor(id)

    /**
     * Text of a view in the current activity, found by id.
     */
    private fun text(id: Int) = app.view<TextView>(id).text.toString()

    /**
     * Opens the menu row and waits for navigation to reach destination. The tests use row 1 for
     * reports, 2 for actualities, 3 for themes, 4 for the guide, 5 for the web view and 6 for the
     * profile.
     */
    private fun openMenuRow(position: Int, destination: Int) {
        app.openMenuRow(position)
        app.awaitDestination(destination)
    }

    /** A row of the list, scrolled into view. */
    private fun row(list: Int, position: Int): View {
        val recycler = app.view<RecyclerView>(list)
        // A RecyclerView binds only rows near the viewport, so the position is scrolled to, then
        // polled for up to 1 s until its view holder exists.
        recycler.scrollToPosition(position)
        assertTrue(app.waitUntil(1000) { recycler.findViewHolderForAdapterPosition(position) != null })
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Reads every row in adapter order. Each read scrolls to its row, so rows beyond the first
     * screen are covered too.
     */
    private fun <T> rows(list: Int, read: (View) -> T) = (0 until count(list)).map { read(row(list, it)) }

    /**
     * A list without an adapter counts as zero rows, which lets waitUntil poll before the list is
     * loaded.
     */
    private fun count(list: Int) = app.view<RecyclerView>(list).adapter?.itemCount ?: 0

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Pulls the list down. The layout calls its refresh listener when its spinner's animation ends,
     * which Robolectric never reports to the view (View.onAnimationEnd), so that call is made here.
     */
    private fun pullToRefresh(id: Int) {
        val layout = app.view<SwipeRefreshLayout>(id)
        // Drags from 100 to 900, far enough that the layout starts refreshing.
        app.drag(layout, 100f, 900f)
        assertTrue(layout.isRefreshing)
        // Takes the private listener by field name through reflection.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(layout, "mListener").onRefresh()
    }

    /**
     * A black image of the given width and 24 pixels high, encoded as JPEG by ImageIO. The widths
     * 32, 40 and 48 give different bytes, which lets the picture checks tell the uploads apart.
     */
    private fun jpeg(width: Int = 32): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, 24, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    /**
     * One multipart form part named "picture" with a JPEG content type; both the report and the
     * profile picture uploads here send it.
     */
    private fun part(bytes: ByteArray) = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("picture", "kep.jpg", bytes.toRequestBody("image/jpeg".toMediaType())).build()

    /** Sends a report with its picture through the stand-in's API, as the report flow does. */
    private fun report(type: Int, place: String, hour: Int): Int {
        // The timestamp adds the given hour count in milliseconds to a fixed base, e.g. hour 5
        // adds 18_000_000, so the hour argument sets the order in which reports are listed.
        val body = """{"event_type_id":$type,"event_description":"Kátyú a(z) $place előtt","event_timestamp":
            ${1_780_000_000_000 + hour * 3_600_000L},"address_place":"$place","address_zipcode":"1111",
            "address_gps_x":47.47,"address_gps_y":19.05}"""
        // The server answers the create request with the new id as text, which is trimmed before
        // parsing.
        val id = app.api("POST", "reports", token, body.toRequestBody(JSON)).trim().toInt()
        app.api("POST", "reports/$id/picture", token, part(jpeg()))
        return id
    }

    /** Whether the image view shows the picture at [url]: Fresco fetched and decoded it. */
    private fun SimpleDraweeView.shows(url: String?) = app.waitUntil(3000) {
        // Compares a controller built for url with the view's current one and also needs hasImage,
        // so a matching request that has not decoded yet counts as false. Polls for up to 3 s.
        controller?.isSameImageRequest(Fresco.newDraweeControllerBuilder().setUri(url).build()) == true && hierarchy.hasImage()
    }

    private fun loggedIn(rss: String? = null) {
        app.registerAccount(email)
        // When themes are given, they are saved through PATCH me/rss with a token from apiToken
        // before the app starts, so the first screens already see them.
        rss?.let { app.api("PATCH", "me/rss", app.apiToken(email), it.toRequestBody(JSON)) }
        app.launch()
        app.logIn(email)
    }

    @Test
    fun myReportsNewestFirstWithDetailAndFullScreenPicture() {
        loggedIn()
        // Hours 2, 5 and 1 are given out of order; the list must show hour 5 first, then 2, then
        // 1.
        report(1, "Bartók Béla út 10", 2)
        val newest = report(3, "Váci út 5", 5)
        report(4, "Thököly út 1", 1)
        // The newest report gets status 1 on the server, which shows as the eliminated text and
        // colour; the other two keep the in-progress status.
        app.server.setReportStatus(newest, 1)
        openMenuRow(1, R.id.reportItemListFragment)
        val list = R.id.reportItemRecyclerView
        assertTrue(app.waitUntil { count(list) == 3 })
        // The repository must hold the same three items that the adapter shows.
        assertEquals(3, app.get<ReportsRepository>().reportsLiveData.value?.size)
        assertEquals(listOf("2026.05.29. 03:26 Váci út 5 Elhárítva", "2026.05.29. 00:26 Bartók Béla út 10 Folyamatban",
            "2026.05.28. 23:26 Thököly út 1 Folyamatban"), rows(list) { row ->
            listOf(R.id.reportDate, R.id.reportAddress, R.id.reportStatus).joinToString(" ") { row.text(it) } })
        // The type icons follow each row's event type: 3, 1 and 4 in list order.
        assertEquals(listOf(R.drawable.type_3_walk, R.drawable.type_1_one_or_two, R.drawable.type_4_danger),
            rows(list) { shadowOf(it.findViewById<ImageView>(R.id.reportTypeImage).drawable).createdFromResId })
        assertEquals(listOf(color(R.color.colorStatusEliminated), color(R.color.colorStatusWorkInProgress)),
            (0..1).map { row(list, it).findViewById<TextView>(R.id.reportStatus).currentTextColor })
        // The picture URL that both the list row and the detail must request for the newest
        // report.
        val picture = "${app.origin}/api/reports/$newest/picture"
        assertTrue(row(list, 0).findViewById<SimpleDraweeView>(R.id.reportImage).shows(picture))

        // A report at hour 9 becomes the newest after the refresh, which moves the earlier newest
        // report to row 1.
        report(2, "Rákóczi út 2", 9)
        pullToRefresh(R.id.reportsSwipeRefreshLayout)
        assertTrue(app.waitUntil { count(list) == 4 })
        // Location permissions are granted before the detail opens, and the test then expects no
        // dialog message on it.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION)
        row(list, 1).performClick()
        app.awaitDestination(R.id.reportItemDetailFragment)
        assertTrue(app.waitUntil { text(R.id.addressLabel) == "Váci út 5" })
        assertNull(app.takeDialogMessage())
        assertEquals(listOf("2026.05.29. 03:26", "Kátyú a(z) Váci út 5 előtt", "Elhárítva"),
            listOf(R.id.dateLabel, R.id.descriptionLabel, R.id.statusValue).map(::text))
        assertEquals(color(R.color.colorStatusEliminated), app.view<TextView>(R.id.statusValue).currentTextColor)
        assertEquals(R.drawable.type_3_walk, shadowOf(app.view<ImageView>(R.id.reportTypeImage).drawable).createdFromResId)
        // The detail's map position comes from the report's address_gps_x and address_gps_y.
        assertEquals(LatLng(47.47, 19.05), ViewModelProvider(app.activity)[ReportItemsViewModel::class.java].latLngLiveData.value)
        assertTrue(app.view<SimpleDraweeView>(R.id.reportPictureImage).shows(picture))
        app.click(R.id.reportPictureImage)
        app.awaitDestination(R.id.reportImageFragment)
        val bars = listOf(R.id.toolbar, R.id.footer).map { app.activity.findViewById<View>(it) }
        // The full-screen picture hides both toolbar and footer, and going back must show them
        // again.
        assertEquals(listOf(View.GONE, View.GONE), bars.map { it.visibility })
        app.activity.onBackPressed()
        app.awaitDestination(R.id.reportItemDetailFragment)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), bars.map { it.visibility })
        // After coming back, the detail must again observe the coordinates.
        assertTrue(ViewModelProvider(app.activity)[ReportItemsViewModel::class.java].latLngLiveData.hasActiveObservers())

        // Back again before the picture has arrived: it comes to a screen that is gone.
        Fresco.getImagePipeline().clearCaches()
        // Pending fragment transactions are run by hand, so the picture screen is really shown and
        // then really removed around the half-second wait.
        val screens = app.activity.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment)!!.childFragmentManager
        app.view<View>(R.id.reportPictureImage).performClick()
        screens.executePendingTransactions()
        Thread.sleep(500)
        app.activity.onBackPressed()
        screens.executePendingTransactions()
        app.awaitDestination(R.id.reportItemDetailFragment)
        // Settling lets the late image result arrive. No assertion follows, so the test only
        // checks that this raises no exception.
        app.settle(500)
    }

    @Test
    fun pushMessageNotificationOpensTheReportAndTokenReachesTheStandIn() {
        app.registerAccount(email)
        app.launch()
        val service = Robolectric.setupService(BDKFirebaseMessagingService::class.java)
        // The token is given to the service before login; the wait below shows that it reaches the
        // server for this user once the user has logged in.
        service.onNewToken("fcm-token-2")
        app.logIn(email)
        assertTrue(app.waitUntil { app.server.fcmTokenOf(email) == "fcm-token-2" })
        val id = report(2, "Margit körút 3", 3)

        val notifications = shadowOf(app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // A report_id that is not a number (the id with an x in front) must post no notification.
        service.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("report_id" to "x$id", "title" to "Hibás")).build())
        assertEquals(0, notifications.size())
        service.onMessageReceived(RemoteMessage.Builder("x")
            .setData(mapOf("report_id" to "$id", "title" to "Bejelentés", "message" to "A hibát elhárítottuk.")).build())
        // The notification is looked up by the report id, so its id must equal that id.
        val notification = notifications.getNotification(id)
        assertEquals(listOf("Bejelentés", "A hibát elhárítottuk."),
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { notification.extras.getString(it) })
        // Relaunching with the notification's content intent must open that report's detail
        // screen.
        app.launch(shadowOf(notification.contentIntent).savedIntent)
        app.awaitDestination(R.id.reportItemDetailFragment)
        assertTrue(app.waitUntil { app.view<TextView>(R.id.addressLabel).text == "Margit körút 3" })
        assertNull(app.takeDialogMessage())
    }

    @Test
    fun actualitiesOfTheChosenThemesNewestFirst() {
        // Two themes are stored on the server before launch, so only their six items are listed.
        loggedIn("""["forgalom","kozbeszerzes"]""")
        openMenuRow(2, R.id.actualitiesFragment)
        assertTrue(app.waitUntil { count(R.id.recyclerViewActualities) == 6 })
        // Settling lets the rows lay out before their titles are read.
        app.settle(300)
        val titles = rows(R.id.recyclerViewActualities) { it.text(R.id.actualityTitle) }
        assertEquals(listOf("Lezárás a Margit körúton", "Kátyújavítási keretszerződés", "Terelés a Rákóczi úton",
            "Útburkolati jelek festése 2027", "Új forgalmi rend a Kossuth Lajos utcában", "Hídvizsgálati szolgáltatás"), titles)

        val adapter = app.view<RecyclerView>(R.id.recyclerViewActualities).adapter
        pullToRefresh(R.id.actualitiesSwipeRefreshLayout)
        // The wait requires a new adapter with six items, so a refresh that only changed the old
        // adapter's data would not count.
        assertTrue(app.waitUntil { app.view<RecyclerView>(R.id.recyclerViewActualities).adapter.let { it !== adapter && it?.itemCount == 6 } })
        app.settle(300)
        // Row 2 opens its detail, and back returns to the list, whose report button leads into the
        // report flow's type selector.
        row(R.id.recyclerViewActualities, 2).performClick()
        app.awaitDestination(R.id.actualityDetailFragment)
        assertTrue(app.waitUntil { text(R.id.titleLabel) == "Terelés a Rákóczi úton" })
        app.activity.onBackPressed()
        app.awaitDestination(R.id.actualitiesFragment)
        app.click(R.id.reportButton)
        app.awaitDestination(R.id.typeSelectorFragment)
    }

    /**
     * Maps theme rows by their title text; the rows are read afresh on each call.
     */
    private fun themes(): Map<String, View> = rows(R.id.recyclerViewThemes) { it }.associateBy { it.text(R.id.themeTitle) }

    /**
     * Raw JSON text after "rss": in GET me. The loop cuts it at the first } and trims it, a plain
     * text comparison with no JSON parsing.
     */
    private fun rss() = app.api("GET", "me", token).substringAfter("\"rss\":")

    @Test
    fun themesSavedAndActualitiesFollow() {
        loggedIn()
        openMenuRow(2, R.id.actualitiesFragment)
        // With no themes saved, twelve actualities are listed.
        assertTrue(app.waitUntil { count(R.id.recyclerViewActualities) == 12 })
        // The first round taps two themes and expects both saved and 6 items. The second taps
        // Forgalmi változások again, which deselects it, leaving one theme and 3 items, so each
        // round starts from what the previous one saved.
        for ((tap, saved, feeds) in listOf(Triple(listOf("Útfelújítások", "Forgalmi változások"), """["utfelujitas","forgalom"]""", 6),
                Triple(listOf("Forgalmi változások"), """["utfelujitas"]""", 3))) {
            openMenuRow(3, R.id.themesFragment)
            assertTrue(app.waitUntil { count(R.id.recyclerViewThemes) == 4 })
            app.settle(300)
            tap.forEach { themes().getValue(it).performClick() }
            // Only the Útfelújítások row is checked, against whether its key is in the expected
            // saved value.
            assertEquals(saved.contains("utfelujitas"), themes().getValue("Útfelújítások").isSelected)
            app.click(R.id.saveButton)
            // The save must show the saved message before the server's rss value is compared.
            assertEquals(string(R.string.saved_message), app.takeDialogMessage())
            assertEquals(saved, rss().substringBefore("}").trim())
            openMenuRow(2, R.id.actualitiesFragment)
            assertTrue(app.waitUntil { count(R.id.recyclerViewActualities) == feeds })
        }
    }

    @Test
    fun guidePagesByFlings() {
        loggedIn()
        openMenuRow(4, R.id.guideFragment)
        // The guide opens on its first of three pages.
        assertEquals("1 / 3", text(R.id.pageIndicatorTextView))
        val content = app.activity.findViewById<View>(R.id.mainNavHostFragment)
        // Two drags from 500 to 100 move forward two pages, and one drag from 100 to 500 moves
        // back one.
        app.drag(content, 500f, 100f)
        app.drag(content, 500f, 100f)
        assertEquals("3 / 3", text(R.id.pageIndicatorTextView))
        app.drag(content, 100f, 500f)
        assertEquals("2 / 3", text(R.id.pageIndicatorTextView))
    }

    @Test
    fun eulaRowLoadsTheTermsPageOfTheStandIn() {
        loggedIn()
        openMenuRow(5, R.id.webViewFragment)
        val url = shadowOf(app.view<WebView>(R.id.webView)).lastLoadedUrl
        // The web view is pointed at the server's terms page, and that URL is then fetched
        // directly to check what it serves.
        assertEquals("${app.origin}/documents/eula.html", url)
        assertTrue(URL(url).readText().contains("<h1>Felhasználási feltételek</h1>"))
    }

    /**
     * Reads profile_image_url from GET me with a regex; gives null when the field is absent, as
     * after deletion.
     */
    private fun picture() = Regex("\"profile_image_url\":\"([^\"]+)").find(app.api("GET", "me", token))?.groupValues?.get(1)

    private fun tapDialogButton(which: Int) {
        // Waits until a dialog is showing, clicks the given AlertDialog button, then settles 300
        // ms for whatever the click starts.
        assertTrue(app.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        app.settle(300)
    }

    @Test
    fun profileShowsTheUserAndOpensItsScreens() {
        loggedIn()
        // The picture is uploaded directly before the profile opens, so the screen must show it.
        app.api("POST", "me/picture", token, part(jpeg()))
        openMenuRow(6, R.id.profileFragment)
        assertTrue(app.waitUntil { text(R.id.usernameLabel) == "Teszt Elek" })
        assertEquals(email, text(R.id.emailLabel))
        assertTrue(app.view<SimpleDraweeView>(R.id.profileImage).shows(picture()!!))
        // Each profile button opens its screen, and back must return to the profile.
        for ((button, destination) in listOf(R.id.reportsButton to R.id.reportItemListFragment,
                R.id.themesButton to R.id.themesFragment, R.id.editProfileButton to R.id.editProfileFragment)) {
            app.click(button)
            app.awaitDestination(destination)
            app.activity.onBackPressed()
            app.awaitDestination(R.id.profileFragment)
        }
    }

    @Test
    fun editProfileChangesPasswordAndPictureAndDeletesTheAccount() {
        loggedIn()
        openMenuRow(6, R.id.profileFragment)
        app.click(R.id.editProfileButton)
        app.awaitDestination(R.id.editProfileFragment)
        // Three attempts: a confirmation that does not match, a password refused as too weak, then
        // an accepted one. Each shows its own dialog message.
        for ((password, confirmation, message) in listOf(Triple("jelszo1234", "jelszo12345", R.string.bad_passwords),
                Triple("gyengejelszo", "gyengejelszo", R.string.password_difficulty_error),
                Triple("ujjelszo99", "ujjelszo99", R.string.password_changed))) {
            app.type(R.id.passwordEditText, password)
            app.type(R.id.confirmPasswordEditText, confirmation)
            app.click(R.id.saveButton)
            assertEquals(string(message), app.takeDialogMessage())
        }
        // Asks the server for a token with the new password.
        app.apiToken(email, "ujjelszo99")
        // Both fields are cleared before the picture saves.
        app.type(R.id.passwordEditText, "")
        app.type(R.id.confirmPasswordEditText, "")

        val picked = Uri.parse("content://media/external/images/media/7")
        // Registers bytes for a content URI, so the gallery result can be read through the content
        // resolver.
        shadowOf(app.activity.contentResolver).registerInputStream(picked, jpeg(40).inputStream())
        app.click(R.id.newPicButton)
        // The negative button of the picture dialog leads to the gallery, as the GET_CONTENT check
        // below shows.
        tapDialogButton(AlertDialog.BUTTON_NEGATIVE)
        val gallery = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        // Sends the picked URI back as the gallery's result.
        shadowOf(app.activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        app.settle(300)
        app.click(R.id.saveButton)
        assertTrue(app.waitUntil { picture() != null })
        // The bytes the server serves must equal the 40-pixel-wide JPEG exactly.
        assertTrue(URL(picture()).readBytes().contentEquals(jpeg(40)))
        assertTrue(app.view<SimpleDraweeView>(R.id.profileImage).shows(picture()))

        val uploaded = picture()
        app.click(R.id.profileImage)
        // Tapping the picture and confirming deletes it on the server, and the view must stop
        // showing the old URL.
        tapDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(app.waitUntil { picture() == null })
        assertFalse(app.view<SimpleDraweeView>(R.id.profileImage).shows(uploaded))

        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.click(R.id.newPicButton)
        tapDialogButton(AlertDialog.BUTTON_POSITIVE)
        val cancelled = shadowOf(app.activity).nextStartedActivityForResult
        // The first camera attempt is cancelled and must leave no profile image file to upload.
        shadowOf(app.activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, Intent())
        app.settle(300)
        assertNull(app.get<UserItemRepository>().profileImageFileLiveData.value) // nothing to upload
        app.click(R.id.newPicButton)
        tapDialogButton(AlertDialog.BUTTON_POSITIVE)
        val camera = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera's output file is the EXTRA_OUTPUT URI's last path segment inside the app's
        // external pictures directory. The test writes the 48-wide JPEG there in the camera's
        // place.
        val target = File(app.activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES),
            camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        target.writeBytes(jpeg(48))
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        app.settle(300)
        app.click(R.id.saveButton)
        assertTrue(app.waitUntil { picture() != null })
        assertTrue(URL(picture()).readBytes().contentEquals(jpeg(48)))

        app.click(R.id.deleteProfileButton)
        // Deleting the profile must return to authentication, remove the user on the server, clear
        // the stored token and hide the navigation button.
        tapDialogButton(AlertDialog.BUTTON_POSITIVE)
        app.awaitDestination(R.id.authenticationFragment)
        assertFalse(app.server.userExists(email))
        assertNull(token)
        assertTrue(app.waitUntil { app.activity.findViewById<View>(R.id.navigationButton).visibility == View.GONE })
    }

    private companion object {
        /**
         * Content type for the JSON bodies that the test sends through app.api.
         */
        val JSON = "application/json".toMediaType()
    }
}
