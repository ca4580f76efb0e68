/*
 * Fetches theme lists and RSS feeds from a remote API and saves chosen theme categories, each in a
 * coroutine started with the base class's launch. Fetched data reaches callers through the two
 * LiveData fields. A successful save and every failure go out as events on the bus instead. In all
 * three methods a 401 failure becomes an authorization event, other failure codes become a theme
 * or RSS error event, and network errors become a network event.
 */
package hu.jalvera.bdk.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import hu.jalvera.bdk.event.authentication.AuthorizationInformationIsMissingOrInvalidEvent
import hu.jalvera.bdk.event.common.NetworkErrorEvent
import hu.jalvera.bdk.event.themes.RssErrorEvent
import hu.jalvera.bdk.event.themes.ThemeErrorEvent
import hu.jalvera.bdk.event.themes.ThemesSavedEvent
import hu.jalvera.bdk.repository.base.BaseRepository
import hu.jalvera.bdk.repository.model.themes.RssFeed
import hu.jalvera.bdk.repository.model.themes.Theme
import hu.jalvera.bdk.repository.network.Response
import hu.jalvera.bdk.repository.network.api.RssFeedAPI

import java.net.HttpURLConnection

import org.koin.core.inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RssFeedRepository : BaseRepository() {

    private val api: RssFeedAPI by inject()
    /**
     * Exposed as read-only LiveData; the class casts it back to MutableLiveData to publish, so
     * callers can only observe it.
     */
    val themesLiveData: LiveData<ArrayList<Theme>> = MutableLiveData()
    val rssFeedLiveData: LiveData<RssFeed> = MutableLiveData()

    fun getThemes() {
        launch {
            // postValue may be called from any thread, but if several posts arrive before the main
            // thread runs, observers see only the last.
            when (val response = handleCallSuspending { api.getThemes() }) {
                is Response.Success -> (themesLiveData as MutableLiveData).postValue(response.data)
                is Response.Failure -> bus.post(
                    when (response.code) {
                        HttpURLConnection.HTTP_UNAUTHORIZED -> AuthorizationInformationIsMissingOrInvalidEvent(response.message)
                        else -> ThemeErrorEvent(response.message)
                    }
                )
                is Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    /**
     * The save's success carries no data to callers; they learn of it only through
     * ThemesSavedEvent on the bus.
     */
    fun saveThemeCategories(themeCategories: ArrayList<String>) {
        launch {
            when (val response = handleCallSuspending { api.saveThemes(themeCategories) }) {
                is Response.Success -> bus.post(ThemesSavedEvent())
                is Response.Failure -> bus.post(
                    when (response.code) {
                        HttpURLConnection.HTTP_UNAUTHORIZED -> AuthorizationInformationIsMissingOrInvalidEvent(response.message)
                        else -> ThemeErrorEvent(response.message)
                    }
                )
                is Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    fun getRssFeed(feedUrl: String) {
        // Set on the main thread: feeds loaded at the same time each reach the observers, where
        // postValue would hand on only the last of them.
        launch(Dispatchers.Main) {
            // "json" is appended with no separator, so a feedUrl of "feed/" yields "feed/json";
            // the caller must supply the trailing slash.
            when (val response = handleCallSuspending { api.getRssFeed("${feedUrl}json") }) {
                is Response.Success -> (rssFeedLiveData as MutableLiveData).value = response.data
                is Response.Failure -> bus.post(
                    when (response.code) {
                        // Non-401 failures here raise RssErrorEvent rather than ThemeErrorEvent,
                        // so subscribers can tell feed errors from theme errors.
                        HttpURLConnection.HTTP_UNAUTHORIZED -> AuthorizationInformationIsMissingOrInvalidEvent(response.message)
                        else -> RssErrorEvent(response.message)
                    }
                )
                is Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

}
