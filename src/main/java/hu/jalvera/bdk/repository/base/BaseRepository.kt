/*
 * Base for repositories: it injects the shared event bus, Room database and Gson through Koin,
 * runs suspending calls on the IO dispatcher and wraps their outcome in a Response, and builds the
 * multipart image part used for uploads.
 */
package hu.jalvera.bdk.repository.base

import com.google.gson.Gson
import com.squareup.otto.Bus

import hu.jalvera.bdk.repository.database.BdkDatabase
import hu.jalvera.bdk.repository.network.Response

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.koin.core.KoinComponent
import org.koin.core.inject

import retrofit2.HttpException

abstract class BaseRepository : CoroutineScope, KoinComponent {
    override val coroutineContext: CoroutineContext = Dispatchers.IO

    // Inject with koin
    internal val bus: Bus by inject()
    internal val room: BdkDatabase by inject()
    internal val gson: Gson by inject()

    /**
     * No throwable escapes call: an HttpException becomes Failure with its status code and
     * message, so a 404 gives Failure(404, message), while every other error becomes NetworkError.
     */
    suspend fun <T> handleCallSuspending(call: suspend () -> T): Response<T> {
        return withContext(Dispatchers.IO) {
            try {
                Response.Success(call())
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                when (throwable) {
                    is HttpException -> Response.Failure(throwable.code(), throwable.message())
                    else -> Response.NetworkError
                }
            }
        }
    }

    fun createRequestBodyImagePart(
        imageFile: File,
        fileName: String = imageFile.name,
        mediaType: String = "image/jpeg"
    ): MultipartBody.Part {
        // The form field name is fixed as "picture"; an unparseable mediaType yields a null media
        // type instead of an exception.
        return MultipartBody.Part.createFormData(
                "picture",
                fileName,
                imageFile.asRequestBody(mediaType.toMediaTypeOrNull())
        )
    }
}
