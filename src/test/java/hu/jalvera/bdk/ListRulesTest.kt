/*
 * Each test starts its own AppHarness server and builds the view models directly, not through
 * screens. It feeds them by writing Room rows or calling the server's API, then polls their
 * LiveData through the harness's looper loop until the expected value shows. The view models
 * follow the user and report rows that Room holds, so a test changes that data between assertions
 * and waits for the derived lists to catch up.
 */
package hu.jalvera.bdk

import androidx.lifecycle.LiveData
import hu.jalvera.bdk.repository.UserItemRepository
import hu.jalvera.bdk.repository.model.UserItem
import hu.jalvera.bdk.repository.model.enumeration.Status
import hu.jalvera.bdk.repository.model.enumeration.ThemeCategory
import hu.jalvera.bdk.repository.model.enumeration.ThemeCategory.PUBLIC_PROCUREMENT
import hu.jalvera.bdk.repository.model.enumeration.ThemeCategory.ROAD_RENOVATION
import hu.jalvera.bdk.repository.model.enumeration.ThemeCategory.ROAD_SAFETY
import hu.jalvera.bdk.repository.model.enumeration.ThemeCategory.TRAFFIC
import hu.jalvera.bdk.repository.model.reports.ReportItem
import hu.jalvera.bdk.viewModel.ActualitiesViewModel
import hu.jalvera.bdk.viewModel.ReportItemsViewModel
import hu.jalvera.bdk.viewModel.ThemesViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules the lists rest on, through their view models with the stand-in and Room as the app
 * joins them: which feeds the actualities load and how they merge, theme toggling, and the order
 * and status of the user's reports.
 */
@RunWith(RobolectricTestRunner::class)
class ListRulesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh server on its own port,
     * which tearDown closes along with the activity and Koin.
     */
    private val app = AppHarness().startServer()

    @After
    fun tearDown() = app.close()

    /**
     * Always writes id 1 with the given categories as the chosen feeds; a later call changes that
     * choice, and the test then waits for the URL list to follow.
     */
    private fun user(vararg rss: ThemeCategory) = app.room {
        userItemDao().insertUserItem(UserItem(1, "Teszt Elek", "teszt@example.com", null, arrayListOf(*rss)))
    }

    /**
     * The empty observer keeps the LiveData active so its sources are followed; the wait uses the
     * harness's five-second default, and the message shows the last value seen.
     */
    private fun <T> LiveData<T>.await(condition: (T?) -> Boolean): T? {
        observeForever { }
        assertTrue("value: $value", app.waitUntil { condition(value) })
        return value
    }

    @Test
    fun feedsFollowTheChosenCategoriesAndMergeNewestFirst() {
        val viewModel = ActualitiesViewModel()
        val urls = viewModel.usersThemeUrlsLiveData
        assertEquals(4, urls.await { it?.size == 4 }!!.size) // no user stored: every theme
        user(TRAFFIC, ROAD_SAFETY)
        val chosen = urls.await { it?.size == 2 }!!
        // Splitting a feed URL on '/' leaves the category segment at index 4, and the two segments
        // must come back in the order the categories were given to user().
        assertEquals(listOf("forgalom", "kozlekedesbiztonsag"), chosen.map { it.split('/')[4] })

        chosen.forEach(viewModel::getRssFeed)
        chosen.forEach(viewModel::getRssFeed) // a reload adds nothing twice
        // Two feeds each loaded twice must still merge to six items, and their dates must already
        // be in descending order.
        val items = viewModel.actualityItemModelsLiveData.await { it?.size == 6 }!!
        assertEquals(items.map { it.date }.sortedDescending(), items.map { it.date })
        assertEquals("Lezárás a Margit körúton", items.first().title)
        // Waiting longer shows that no late answer from the repeated loads adds duplicates after
        // the six were reached.
        app.settle(300)
        assertEquals(6, viewModel.actualityItemModelsLiveData.value!!.size)

        user()
        urls.await { it?.size == 4 } // an empty choice is every theme again
        user(ROAD_RENOVATION)
        // With one feed chosen, the merged list drops to three items, so the earlier six are gone,
        // and the titles must come back newest first.
        viewModel.getRssFeed(urls.await { it?.size == 1 }!!.single())
        assertEquals(listOf("Megújul a Bartók Béla út", "Befejeződött a Thököly út felújítása", "Csatornafedlapok cseréje a Váci úton"),
            viewModel.actualityItemModelsLiveData.await { it?.size == 3 }!!.map { it.title })
    }

    @Test
    fun themeTogglingSendsTheChosenCategories() {
        val email = "teszt@example.com"
        app.registerAccount(email)
        val token = app.apiToken(email)
        app.api("PATCH", "me/rss", token, """["utfelujitas"]""".toRequestBody("application/json".toMediaType()))
        app.get<BDKPreferences>().accessToken = token
        val viewModel = ThemesViewModel() // the screen opens before the user item is loaded
        val users = app.get<UserItemRepository>()
        users.getUserItem()
        users.userItemLiveData.await { it != null } // observed, as MainActivity does while the app runs

        viewModel.getThemes()
        val themes = viewModel.themesLiveData.await { it?.size == 4 }!!
        assertEquals(listOf(ROAD_RENOVATION), themes.filter { it.isSelected }.map { it.themeCategory })
        // Traced from the one stored choice: TRAFFIC on, PUBLIC_PROCUREMENT on and then off,
        // ROAD_RENOVATION off, ROAD_SAFETY on, which leaves TRAFFIC then ROAD_SAFETY to be sent.
        listOf(TRAFFIC, PUBLIC_PROCUREMENT, ROAD_RENOVATION, PUBLIC_PROCUREMENT, ROAD_SAFETY).forEach(viewModel::themeCategorySelected)
        viewModel.saveThemeCategories()
        // The save reaches the server asynchronously, so the test polls the account's GET me
        // answer until its rss array matches.
        assertTrue(app.waitUntil { app.api("GET", "me", token).contains("\"rss\":[\"forgalom\",\"kozlekedesbiztonsag\"]") })
    }

    private fun report(id: Int, timestamp: Long?, status: Int?) =
        ReportItem(id, status, "Cím $id", "1111", 47.5, 19.0, 1, null, null, timestamp, null, null)

    @Test
    fun reportsNewestFirstWithTheirStatus() {
        // Timestamps 100, none, 300 and 200 sort newest first to ids 3, 4, 1, with the report that
        // has no timestamp last; the expected statuses give FAULTY for status 0 and ELIMINATED for
        // 1, 7 and null.
        app.room { reportItemDao().insertReportItems(listOf(report(1, 100, 0), report(2, null, null), report(3, 300, 1), report(4, 200, 7))) }
        val viewModel = ReportItemsViewModel(RuntimeEnvironment.getApplication())
        val models = viewModel.reportItemItemModelsLiveData.await { it?.size == 4 }!!
        assertEquals(listOf("Cím 3", "Cím 4", "Cím 1", "Cím 2"), models.map { it.address })
        assertEquals(listOf(Status.ELIMINATED, Status.ELIMINATED, Status.FAULTY, Status.ELIMINATED), models.map { it.status })
        // The index counts in the sorted list, so position 2 is the third model, the report with
        // id 1.
        viewModel.setSelectedReportItem(2)
        assertEquals("Cím 1", viewModel.addressLiveData.await { it != null })
    }
}
