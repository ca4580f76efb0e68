/*
 * Checks the rules the report flow rests on, under Robolectric and against the harness's server:
 * which step lets the user move on, how the photo and search steps turn reverse-geocoding results
 * into the report's address fields, how the page indicator builds and wires its dots, and when
 * stored offline reports are sent. Every test reads and writes the one ReportUploadData held in
 * the ReportUploadRepository's live data, reached through the report property. The init block
 * makes that value exist before any test touches it, and tearDown closes the harness after each
 * test.
 */
package hu.jalvera.bdk

import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import hu.jalvera.bdk.repository.AuthenticationRepository
import hu.jalvera.bdk.repository.PlacesRepository
import hu.jalvera.bdk.repository.ReportUploadRepository
import hu.jalvera.bdk.repository.model.LoginData
import hu.jalvera.bdk.repository.model.ReportUploadData
import hu.jalvera.bdk.repository.model.googlemaps.ReverseGeocodingResults
import hu.jalvera.bdk.view.custom.IndicatorDot
import hu.jalvera.bdk.view.custom.PagerIndicatorView
import hu.jalvera.bdk.viewModel.report.AddCommentViewModel
import hu.jalvera.bdk.viewModel.report.LocationModeViewModel
import hu.jalvera.bdk.viewModel.report.OfflineReportViewModel
import hu.jalvera.bdk.viewModel.report.SelectLocationViewModel
import hu.jalvera.bdk.viewModel.report.SummaryViewModel
import hu.jalvera.bdk.viewModel.report.TakePhotoViewModel
import hu.jalvera.bdk.viewModel.report.TypeSelectorViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the report steps rest on, through the app's view models and repositories. */
@RunWith(RobolectricTestRunner::class)
class ReportRulesTest {
    /**
     * Started in the property initializer, so each test instance gets its own running server, and
     * it is already running when the init block below runs.
     */
    private val app = AppHarness().startServer()
    /**
     * Read afresh on each access. The !! makes a test fail at once if the repository's live data
     * has no value yet, which the init block's idle is there to prevent.
     */
    private val report: ReportUploadData
        get() = app.get<ReportUploadRepository>().reportUploadDataLiveData.value!!

    init {
        // Fetching the repository creates it, and idling the main looper then runs any main-thread
        // work queued at creation, so report can be read when the tests start.
        app.get<ReportUploadRepository>()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun eachStepLetsOnToLaterStepsOnlyWithAnEventType() {
        // Each entry is one step's isNecessaryDataProvided, taken as an (Int) -> Boolean, in flow
        // order: type, photo, location mode, comment, summary.
        val steps = listOf<(Int) -> Boolean>(TypeSelectorViewModel()::isNecessaryDataProvided,
            TakePhotoViewModel(RuntimeEnvironment.getApplication())::isNecessaryDataProvided,
            LocationModeViewModel()::isNecessaryDataProvided, AddCommentViewModel()::isNecessaryDataProvided,
            SummaryViewModel()::isNecessaryDataProvided)
        // Renders each step as a six-character string over indices 0 to 5, with "+" where the step
        // answers true. For example, "++----" means the step accepts 0 and 1 only.
        fun table() = steps.map { step -> (0..5).joinToString("") { if (step(it)) "+" else "-" } }
        // With no event type chosen, the step at list position k answers true for indices 0
        // through k only. Index 5 is refused by all five steps.
        assertEquals(listOf("+-----", "++----", "+++---", "++++--", "+++++-"), table())
        // Once an event type is set, every step accepts indices 0 to 4, while 5 stays refused.
        report.eventTypeId = 2
        assertEquals(listOf("+++++-", "+++++-", "+++++-", "+++++-", "+++++-"), table())
    }

    @Test
    fun photoAndSearchStepsComposeTheAddressFromGeocodingComponents() {
        // Builds one address component whose long and short names are equal and which has a single
        // type.
        fun component(name: String, type: String) = """{"long_name":"$name","short_name":"$name","types":["$type"]}"""
        // Wraps the given components in a single result located at 47.5, 19.04 and parses it with
        // Gson into the repository's own result type.
        fun geocoded(vararg components: String) = Gson().fromJson("""{"results":[{"address_components":[${components.joinToString()}],
            "geometry":{"location":{"lat":47.5,"lng":19.04}}}]}""", ReverseGeocodingResults::class.java)
        // The cast lets the test post results directly, as if a geocoding call had answered. It
        // throws if the repository exposes a non-mutable live data.
        val results = app.get<PlacesRepository>().reverseGeocodingResultsLiveData as MutableLiveData
        val photo = TakePhotoViewModel(RuntimeEnvironment.getApplication())
        // An observer is attached so the mediator live data is active; a MediatorLiveData does not
        // pull from its sources while it has no active observer.
        val search = SelectLocationViewModel().apply { locationResultMediatorLiveData.observeForever { } }
        // Coordinates are set once before the loop, so the saved gpsX and gpsY can be checked.
        // Idling then runs any main-thread work the call queued.
        photo.setCoordinates(doubleArrayOf(47.5, 19.04))
        shadowOf(Looper.getMainLooper()).idle()
        // The same three cases run against both steps' saveReport, and each one writes into the
        // shared report.
        for (save in listOf(photo::saveReport, search::saveReport)) {
            val city = component("Budapest", "locality")
            val street = component("Fő utca", "route")
            // With a full address, the place is built as "city, street number", e.g. Budapest, Fő
            // utca and 12 give "Budapest, Fő utca 12". Zip, street and house number are filled
            // separately.
            results.value = geocoded(component("12", "street_number"), street, city, component("1011", "postal_code"))
            save()
            with(report) { assertEquals(listOf("Budapest, Fő utca 12", "1011", "Fő utca", "12", 47.5, 19.04),
                listOf(place, zipCode, this.street, houseNumber, gpsX, gpsY)) }
            // Without a number or postal code, the place drops the number and zipCode and
            // houseNumber go back to null, so values from the previous save must not linger.
            results.value = geocoded(street, city)
            save()
            with(report) { assertEquals(listOf("Budapest, Fő utca", null, null), listOf(place, zipCode, houseNumber)) }
            // Without a locality, the place starts at the street with no leading comma.
            results.value = geocoded(component("12", "street_number"), street)
            save()
            assertEquals("Fő utca 12", report.place)
        }
        // A place with no known address: the photo step keeps the position, the search step has no place.
        results.value = Gson().fromJson("{\"results\":[]}", ReverseGeocodingResults::class.java)
        photo.saveReport()
        // The place is also left at the previous "Fő utca 12" rather than cleared.
        assertEquals(listOf(47.5, 19.04, "Fő utca 12"), with(report) { listOf(gpsX, gpsY, place) })
        search.saveReport()
        assertEquals(null, report.place)
    }

    @Test
    fun pageIndicatorTakesOneDotAndMoreOnASecondAttach() {
        val indicator = PagerIndicatorView(RuntimeEnvironment.getApplication())
        val taps = ArrayList<Int>()
        // Two attach calls with different listeners. The first call yields one dot and the second
        // adds two more, three dots in all.
        indicator.attach(1) { taps.add(it) }
        indicator.attach(2) { taps.add(10 + it) }
        // Dots are looked up by the view ids 100, 101 and 102, so the indicator must assign these
        // ids in order.
        val dots = (100..102).map { indicator.findViewById<IndicatorDot>(it) }
        assertEquals(listOf("1.", "2.", "3."), dots.map { it.findViewById<TextView>(R.id.textViewPageNumber).text.toString() })
        dots.forEach { it.performClick() }
        // Dot 100 reports 0 through the first listener. Dots 101 and 102 report through the second
        // listener with indices 0 and 1, which become 10 and 11.
        assertEquals(listOf(0, 10, 11), taps)
    }

    /** Logs in through the app's repository; the token is then stored in the preferences. */
    private fun logIn(email: String) {
        // Registers the account on the server, logs in through the repository, then polls until an
        // access token is stored; the assertTrue fails if waitUntil gives up.
        app.registerAccount(email)
        app.get<AuthenticationRepository>().login(LoginData(email, AppHarness.PASSWORD))
        assertTrue(app.waitUntil { app.get<BDKPreferences>().accessToken != null })
    }

    @Test
    fun storedReportIsSentWhenThereIsOneAndNothingOtherwise() {
        logIn("offline@example.com")
        val viewModel = OfflineReportViewModel()
        // With nothing in the database, this call must send nothing. The one-second sleep gives
        // any wrong upload time to reach the server before the count is taken.
        viewModel.sendStoredReportsIfAny(null)
        Thread.sleep(1000)
        assertEquals(0, app.server.reportsOf("offline@example.com").size)

        val stored = ReportUploadData(eventTypeId = 3, eventDescription = "Zebra kopott", place = "Budapest")
        // Inserts the report straight into the Room database through the harness, not through the
        // view model.
        app.room { reportUploadDataDao().insert(stored) }
        // The main thread is busy meanwhile: the stored report must be sent as it was stored.
        viewModel.sendStoredReportsIfAny(null)
        val end = System.currentTimeMillis() + 5000
        // Polls every 20 ms for at most 5 s and never idles the main looper. single() below also
        // fails if the report reached the server more than once.
        while (app.server.reportsOf("offline@example.com").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("Zebra kopott", app.server.reportsOf("offline@example.com").single()["event_description"])
    }
}
