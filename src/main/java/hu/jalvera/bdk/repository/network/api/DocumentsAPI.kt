/*
 * Fetches two PDF documents from fixed absolute URLs that bypass the base URL.
 */
package hu.jalvera.bdk.repository.network.api

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DocumentsAPI {

    /**
     * Streaming leaves the body unbuffered, so the caller must read and close it.
     */
    @Streaming
    @GET
    suspend fun getPrivacyPolicy(@Url url: String = "https://portal.example/documents/privacypolicy.pdf"): ResponseBody

    @GET
    suspend fun getPrivacyNotice(@Url url: String = "https://portal.example/documents/privacynotice.pdf"): ResponseBody
}
