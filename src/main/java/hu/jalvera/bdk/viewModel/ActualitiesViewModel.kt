/*
 * Builds the news list shown to the user from the RSS feeds of the themes the user follows. The
 * user's categories select theme URLs, the caller loads each URL through getRssFeed, and every
 * loaded feed is merged into one deduplicated list, sorted newest first and turned into item
 * models. A selected adapter position then picks one model from that list. Construction requests
 * the user item and the themes, so the URL list fills once both have arrived.
 */
package hu.jalvera.bdk.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.itemmodel.ActualityItemModel
import hu.jalvera.bdk.repository.RssFeedRepository
import hu.jalvera.bdk.repository.UserItemRepository
import hu.jalvera.bdk.repository.model.enumeration.ThemeCategory
import hu.jalvera.bdk.repository.model.themes.RssFeed
import hu.jalvera.bdk.repository.model.themes.RssFeedItem
import hu.jalvera.bdk.repository.model.themes.Theme
import org.koin.core.KoinComponent
import org.koin.core.inject

class ActualitiesViewModel : ViewModel(), KoinComponent {
    private val rssFeedRepository by inject<RssFeedRepository>()
    private val userItemRepository by inject<UserItemRepository>()

    private val usersCategoriesLiveData: LiveData<ArrayList<ThemeCategory>?> = Transformations.map(
        userItemRepository.userItemLiveData
    ) { userItem -> userItem?.rss }
    private val themesLiveData: LiveData<ArrayList<Theme>> =
        rssFeedRepository.themesLiveData
    val usersThemeUrlsLiveData: LiveData<ArrayList<String>?> =
        Transformations.switchMap(usersCategoriesLiveData) { categories ->
            Transformations.map(themesLiveData) { themes ->
                themes?.filter {
                    // A null or empty category list keeps every theme; with categories [A] and
                    // themes of category A and B, only the A theme's URL remains.
                    categories.isNullOrEmpty() || categories.contains(it.category)
                }?.mapTo(ArrayList()) { it.url }
            }
        }

    private val rssFeedLiveData: LiveData<RssFeed> =
        rssFeedRepository.rssFeedLiveData
    private val usersFeedLiveData = MediatorLiveData<ArrayList<RssFeedItem>>()

    private val selectedActualityAdapterPositionLiveData = MutableLiveData<Int>()
    val selectedActualityItemModel: LiveData<ActualityItemModel> =
        Transformations.switchMap(selectedActualityAdapterPositionLiveData) { position ->
            Transformations.map(actualityItemModelsLiveData) { list -> list[position] }
        }
    val actualityItemModelsLiveData: LiveData<ArrayList<ActualityItemModel>> =
        Transformations.map(usersFeedLiveData) { actualityItems ->
            actualityItems?.sortedWith(compareByDescending<RssFeedItem> { it.date })?.mapTo(ArrayList()) {
                ActualityItemModel(
                    it.title,
                    it.description,
                    it.image,
                    it.content,
                    it.date,
                    it.link
                )
            }
        }

    init {
        // Feed items accumulate across loaded feeds and are reset when the user's categories change
        val filteredRssFeedItems = arrayListOf<RssFeedItem>()
        usersFeedLiveData.addSource(rssFeedLiveData) {
            it?.items?.let { rssFeedItems ->
                filteredRssFeedItems.addAll(rssFeedItems)
                // Every load appends to the accumulated list and distinct() drops equal items, so
                // loading feed [a, b] twice accumulates [a, b, a, b] but emits [a, b]; a new
                // ArrayList is set each time.
                usersFeedLiveData.value = filteredRssFeedItems.distinct().toCollection(ArrayList())
            }
        }
        // Clearing emits nothing, so the old items stay on screen until the next feed arrives.
        usersFeedLiveData.addSource(usersCategoriesLiveData) { filteredRssFeedItems.clear() }
        loadInitData()
    }

    fun loadInitData() {
        userItemRepository.getUserItem()
        rssFeedRepository.getThemes()
    }

    fun setSelectedRssFeed(adapterPosition: Int) {
        selectedActualityAdapterPositionLiveData.value = adapterPosition
    }

    fun getRssFeed(url: String) {
        rssFeedRepository.getRssFeed(url)
    }
}
