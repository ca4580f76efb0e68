package hu.jalvera.bdk.repository.network.interceptor

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

class LoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Only the request body's size is logged: it can hold a password, as the registration and
        // password change bodies do.
        val requestBodySize = request.body?.contentLength() ?: 0

        val response = chain.proceed(request)
        // Only a text or JSON body is logged, from a copy, so the body itself (a picture or a PDF
        // too) reaches the caller unread and unchanged.
        val contentType = response.body?.contentType()
        val responseBody = if (contentType?.type == "text" || contentType?.subtype?.contains("json") == true)
            response.peekBody(Long.MAX_VALUE).string() else "($contentType body not logged)"

        val logResponse = "\n=START===================================================================================\n" +
                       "Request\n" +
                       "${redactedUrl(request.url)}\n" +
                       request.method + "\n" +
                       "${redactedHeaders(request.headers)}\n" +
                       "($requestBodySize-byte body not logged)" +
                       "\nResponse\n" +
                       "${response.code}\n" +
                       "${response.message}\n" +
                       "${redactedHeaders(response.headers)}\n" +
                       "$responseBody\n" +
                       "=END====================================================================================="
        println(logResponse)

        return response
    }

    /**
     * The values of the query parameters that carry credentials (the login's password, the social
     * sign-in tokens) are masked; the rest of the URL is printed as is.
     */
    private fun redactedUrl(url: HttpUrl): String {
        val builder = url.newBuilder()
        url.queryParameterNames.filter { it in listOf("password", "token", "code") }
            .forEach { builder.setQueryParameter(it, "██") }
        return builder.build().toString()
    }

    /**
     * Authorization, Cookie and Set-Cookie values are masked, matched case-insensitively; every
     * other header is printed as is.
     */
    private fun redactedHeaders(headers: Headers): String {
        val builder = StringBuilder()
        for (i in 0 until headers.size) {
            val name = headers.name(i)
            val value = if (name.equals("Authorization", ignoreCase = true) ||
                name.equals("Cookie", ignoreCase = true) ||
                name.equals("Set-Cookie", ignoreCase = true)) "██" else headers.value(i)
            builder.append(name).append(": ").append(value).append("\n")
        }
        return builder.toString()
    }
}
