/*
 * Downloads the privacy policy and privacy notice through the injected API, each in its own
 * coroutine started by launch. A successful response body is copied into the file the caller
 * passes in, and that same file is then published on the matching LiveData. Failures are not
 * thrown: each one becomes an event on the bus. A 401 maps to an authorization event, any other
 * failure code to an unknown error, and a network failure to a network error, so callers need to
 * watch both the LiveData and the bus.
 */
package hu.jalvera.bdk.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import hu.jalvera.bdk.event.authentication.AuthorizationInformationIsMissingOrInvalidEvent
import hu.jalvera.bdk.event.common.NetworkErrorEvent
import hu.jalvera.bdk.event.common.UnknownErrorEvent
import hu.jalvera.bdk.repository.base.BaseRepository
import hu.jalvera.bdk.repository.network.Response
import hu.jalvera.bdk.repository.network.api.DocumentsAPI
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import kotlinx.coroutines.launch
import org.koin.core.inject

class DocumentsRepository : BaseRepository() {

    private val api: DocumentsAPI by inject()

    /**
     * These are exposed as read-only LiveData and cast back to MutableLiveData inside. postValue
     * lets the update come from whatever thread the coroutine runs on.
     */
    val privacyPolicyLiveData: LiveData<File> = MutableLiveData()
    val privacyNoticeLiveData: LiveData<File> = MutableLiveData()

    fun fetchPrivacyPolicy(file: File) {
        launch {
            when (val response = handleCallSuspending { api.getPrivacyPolicy() }) {
                is Response.Success -> {
                    val body = BufferedInputStream(response.data.byteStream())
                    // Both streams are closed by use, even if the copy throws. FileOutputStream
                    // truncates the file, so a second fetch overwrites the first.
                    body.use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
                    (privacyPolicyLiveData as MutableLiveData).postValue(file)
                }
                is Response.Failure -> {
                    when (response.code) {
                        // For example, code 401 posts the authorization event with the server
                        // message, while 500 or 404 falls to UnknownErrorEvent.
                        HttpURLConnection.HTTP_UNAUTHORIZED ->
                            bus.post(AuthorizationInformationIsMissingOrInvalidEvent(response.message))
                        else ->
                            bus.post(UnknownErrorEvent(response.message))
                    }
                }
                is Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    /**
     * Works the same way as fetchPrivacyPolicy, but calls getPrivacyNotice and posts to
     * privacyNoticeLiveData.
     */
    fun fetchPrivacyNotice(file: File) {
        launch {
            when (val response = handleCallSuspending { api.getPrivacyNotice() }) {
                is Response.Success -> {
                    val body = BufferedInputStream(response.data.byteStream())
                    body.use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
                    (privacyNoticeLiveData as MutableLiveData).postValue(file)
                }
                is Response.Failure -> {
                    when (response.code) {
                        HttpURLConnection.HTTP_UNAUTHORIZED ->
                            bus.post(AuthorizationInformationIsMissingOrInvalidEvent(response.message))
                        else ->
                            bus.post(UnknownErrorEvent(response.message))
                    }
                }
                is Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }
}
