package hu.jalvera.bdk.repository.network.interceptor

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

class LoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestInfo = Buffer()
        // The request body is copied into a buffer before proceeding; a null body leaves the
        // buffer empty and logs nothing.
        request.body?.writeTo(requestInfo)

        val response = chain.proceed(request)
        // string() reads the whole body into memory and consumes it, so the original body cannot
        // be read again downstream.
        val responseBody = response.body?.string()

        val logResponse = "\n=START===================================================================================\n" +
                       "Request\n" +
                       "${request.url}\n" +
                       request.method + "\n" +
                       "${redactedHeaders(request.headers)}\n" +
                       requestInfo.readUtf8() +
                       "\nResponse\n" +
                       "${response.code}\n" +
                       "${response.message}\n" +
                       "${redactedHeaders(response.headers)}\n" +
                       "$responseBody\n" +
                       "=END====================================================================================="
        println(logResponse)

        // The original body was consumed above, so a new one is attached to the returned response
        val responseBodyToLog: ResponseBody =
            (responseBody ?: "Empty or corrupted response body!")
                .toResponseBody((response.header("Content-Type") ?: "Content-Type").toMediaTypeOrNull())

        // The rebuilt response carries the same code, headers and message as the original, with
        // only the body replaced.
        val newResponse = response.newBuilder()
            .body(responseBodyToLog)
            .code(response.code)
            .headers(response.headers)
            .message(response.message)
            .build()

        return newResponse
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
