/*
 * Declares a ping on the base URL and a documentation fetch whose default URL is built from the
 * endpoint, which is also sent as a request tag.
 */
package hu.jalvera.bdk.repository.network.api

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Tag
import retrofit2.http.Url

interface CommonAPI {

    @GET("ping")
    suspend fun ping(): ResponseBody?

    @GET
    suspend fun getDocumentation(@Tag endpoint: String, @Url url: String = "https://portal.example/api/" + endpoint + "?api=0"): ResponseBody?
}
