/*
 * Supplies fixed sample models and LiveData lists built from them, for code that needs data
 * without the repository. Each getter makes a new MutableLiveData per call and sets its value
 * synchronously, so it must be called on the main thread, as LiveData.setValue requires. Each list
 * holds the same instance four times, so a change to one element shows in all four.
 */
package hu.jalvera.bdk

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import hu.jalvera.bdk.repository.model.ReportMessageData
import hu.jalvera.bdk.repository.model.enumeration.ThemeCategory
import hu.jalvera.bdk.repository.model.reports.ReportItem
import hu.jalvera.bdk.repository.model.themes.NewsGroup
import hu.jalvera.bdk.repository.model.themes.RssFeed
import hu.jalvera.bdk.repository.model.themes.RssFeedItem
import hu.jalvera.bdk.repository.model.themes.Theme

object MockObjects {

    /**
     * eventTimestamp is taken once, when MockObjects is first accessed, and stays the same for
     * every later read.
     */
    val reportItem: ReportItem = ReportItem(
            id = 103243,
            status = 0,
            place = "Budapest, Minta utca 1.",
            zipCode = "1114",
            gpsX = 47.4770260,
            gpsY = 19.0419021,
            eventTypeId = 3,
            eventTypeName = "Cica",
            eventDescription = "Mock",
            eventTimestamp = System.currentTimeMillis(),
            imageUrl = "https://images.example/mock/image/mock.jpg",
            date = "2020.10.13. 15:13:56"
    )

    val rssFeed: RssFeedItem = RssFeedItem("Mock Title", "google.com",
            "http://203.0.113.10/mock/uploads/mock-logo.png",
            "Mock description", "Mock content", "2020.10.14.")

    val newsGroup: NewsGroup = NewsGroup(0, "Mock Theme", "google.com",
            1)

    val theme: Theme = Theme("google.com",
            "Google", ThemeCategory.PUBLIC_PROCUREMENT)

    /**
     * Uses reportId 1, the same shape the messaging service parses and posts as a notification.
     */
    val reportMessageData: ReportMessageData = ReportMessageData(1, "Cica",
            "Cica mica jsashfklka sahdljaskc ash\u00edldjas ahlsjdas olaso\u00e9\u00edfkncl oahsfjdpacs")

    fun getReportsLiveData(): LiveData<ArrayList<ReportItem>> {
        val liveData = MutableLiveData<ArrayList<ReportItem>>()
        // Four references to one item, so a list keyed by id sees id 103243 four times.
        liveData.value = arrayListOf(reportItem, reportItem, reportItem, reportItem)
        return liveData
    }

    fun getRssFeedLiveData(): LiveData<RssFeed> {
        val liveData = MutableLiveData<RssFeed>()
        // RssFeed wraps the list of four identical feed items.
        liveData.value = RssFeed(
                arrayListOf(
                        rssFeed,
                        rssFeed,
                        rssFeed,
                        rssFeed
                )
        )
        return liveData
    }

    fun getThemesLiveData(): LiveData<ArrayList<Theme>> {
        val liveData = MutableLiveData<ArrayList<Theme>>()
        // Every theme has category PUBLIC_PROCUREMENT, so a filter on any other category returns
        // nothing.
        liveData.value = arrayListOf(
                theme,
                theme,
                theme,
                theme
        )
        return liveData
    }
}
