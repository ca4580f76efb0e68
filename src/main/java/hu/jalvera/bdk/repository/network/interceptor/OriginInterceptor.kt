package hu.jalvera.bdk.repository.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * The setting that points the app at another server: when the JVM system property "bdk.origin"
 * is set (e.g. "http://127.0.0.1:8080"), requests to the fixed hosts of the code go to that origin
 * with the same path and query. Unset, the code's own URLs stand.
 */
class OriginInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(request.newBuilder().url(redirect(request.url.toString())).build())
    }

    companion object {
        private val FIXED_ORIGINS = listOf("https://portal.example", "https://maps.googleapis.com")

        fun redirect(url: String): String {
            // The property is read on every request, so it can change while the client lives.
            val origin = System.getProperty("bdk.origin") ?: return url
            // A match needs the slash after the host. A trailing slash on the property is dropped,
            // so the path never doubles it.
            return FIXED_ORIGINS.firstOrNull { url.startsWith("$it/") }
                ?.let { origin.removeSuffix("/") + url.removePrefix(it) } ?: url
        }
    }
}
