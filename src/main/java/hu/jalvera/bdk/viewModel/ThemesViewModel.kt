/*
 * Builds the theme list the screen shows, with each theme marked by whether the user item already
 * holds its category, and collects the user's toggles for saving. getThemes and getUserItem start
 * the repository loads, and themesLiveData updates when either result arrives. Toggles change only
 * the local list, and saveThemeCategories sends that list to the RSS repository.
 */
package hu.jalvera.bdk.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.itemmodel.ThemeItemModel
import hu.jalvera.bdk.repository.RssFeedRepository
import hu.jalvera.bdk.repository.UserItemRepository
import hu.jalvera.bdk.repository.model.enumeration.ThemeCategory
import org.koin.core.KoinComponent
import org.koin.core.inject

class ThemesViewModel(): ViewModel(), KoinComponent {

    private val userItemRepository: UserItemRepository by inject()
    private val rssFeedRepository: RssFeedRepository by inject()

    /**
     * Each new theme list starts a map over the user item, so the output needs both sources to
     * have a value before it emits. A null theme list emits null. Example: themes A and B with rss
     * [B] give A unselected and B selected.
     */
    val themesLiveData: LiveData<ArrayList<ThemeItemModel>?> = Transformations.switchMap(rssFeedRepository.themesLiveData) { themes ->
        Transformations.map(userItemRepository.userItemLiveData) { userItem ->
            themes?.map { theme ->
                ThemeItemModel(
                    theme.category,
                    theme.title,
                    userItem.rss?.contains(theme.category) ?: false
                )
            } as? ArrayList<ThemeItemModel>
        }
    }

    /**
     * Read at the first toggle, when the screen already shows the user item's themes, so it starts
     * from the user's chosen categories; later user item updates do not reach it.
     */
    private val themeCategoriesToSave by lazy { userItemRepository.userItemLiveData.value?.rss ?: arrayListOf() }

    fun getThemes() {
        rssFeedRepository.getThemes()
    }

    fun getUserItem() {
        userItemRepository.getUserItem()
    }

    /**
     * Toggling flips membership, so a category is never added twice, and selecting it twice
     * returns the list to its starting state.
     */
    fun themeCategorySelected(themeCategory: ThemeCategory) {
        if (themeCategoriesToSave.contains(themeCategory)) {
            themeCategoriesToSave.remove(themeCategory)
        } else {
            themeCategoriesToSave.add(themeCategory)
        }
    }

    fun saveThemeCategories() {
        // Each category is sent as its string value, in toggle order.
        rssFeedRepository.saveThemeCategories(themeCategoriesToSave.map {
            it.value
        } as ArrayList<String>)
    }

}
