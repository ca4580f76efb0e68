/*
 * Loads RSS feeds and the theme list from absolute URLs, and saves the chosen theme strings to
 * me/rss on the base URL.
 */
package hu.jalvera.bdk.repository.network.api

import hu.jalvera.bdk.repository.model.themes.RssFeed
import hu.jalvera.bdk.repository.model.themes.Theme
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Url

interface RssFeedAPI {

    /**
     * The whole feed URL is passed in, replacing the base URL.
     */
    @GET
    suspend fun getRssFeed(@Url feedUrl: String): RssFeed?

    @GET
    suspend fun getThemes(@Url url: String = "https://portal.example/wp-json/categories"): ArrayList<Theme>?

    @PATCH("me/rss")
    suspend fun saveThemes(@Body rss: ArrayList<String>): ResponseBody?
}
