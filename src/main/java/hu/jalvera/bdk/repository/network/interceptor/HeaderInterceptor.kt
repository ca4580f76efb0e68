/*
 * Adds headers to each outgoing OkHttp request before passing it on: a bearer token from the
 * injected preferences for any host whose name lacks "googleapis", a Content-Type picked from the
 * URL, and Accept-Encoding identity.
 */
package hu.jalvera.bdk.repository.network.interceptor

import hu.jalvera.bdk.BDKPreferences
import okhttp3.Interceptor
import okhttp3.Response
import org.koin.core.KoinComponent
import org.koin.core.inject

class HeaderInterceptor : Interceptor, KoinComponent {
    private val preferences: BDKPreferences by inject()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        if (!chain.request().url.host.contains("googleapis")) {
            request.addHeader("Authorization", "Bearer ${preferences.accessToken ?: "YOUR_ACCESS_TOKEN"}")
        }
        val url = chain.request().url.toString()
        // The first match wins, so a URL containing both "reportpictures" and "documents" gets
        // image/jpeg.
        request.addHeader("Content-Type", when {
            url.contains("reportpictures") -> "image/jpeg"
            url.contains("documents") -> "application/pdf"
            else -> "application/json; charset=UTF-8"
        })
        request.addHeader("Accept-Encoding", "identity")
        return chain.proceed(request.build())
    }
}
