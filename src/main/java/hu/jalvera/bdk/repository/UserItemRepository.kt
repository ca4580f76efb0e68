/*
 * Wraps the user-profile network calls and turns each result into either local state or a posted
 * event. Each public operation launches a coroutine, runs one api call through
 * handleCallSuspending and branches on the Response. On success it writes to the room database or
 * to a LiveData. On failure it maps specific HTTP codes to specific events and every other code to
 * UnknownErrorEvent, and a network error becomes NetworkErrorEvent. Password change and image
 * upload read their input from LiveData, so setPassword or setProfileImageFile must have supplied
 * a value before changePassword or uploadProfileImage runs.
 */
package hu.jalvera.bdk.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import hu.jalvera.bdk.BDKPreferences
import hu.jalvera.bdk.event.authentication.AuthorizationInformationIsMissingOrInvalidEvent
import hu.jalvera.bdk.event.authentication.PasswordDifficultyNotGoodEvent
import hu.jalvera.bdk.event.common.NetworkErrorEvent
import hu.jalvera.bdk.event.common.UnknownErrorEvent
import hu.jalvera.bdk.event.user.NoProfileImageEvent
import hu.jalvera.bdk.event.user.NoProfilePictureToDeleteEvent
import hu.jalvera.bdk.event.user.PasswordChangedEvent
import hu.jalvera.bdk.event.user.ProfileDeletedEvent
import hu.jalvera.bdk.event.user.ProfileImageUploadErrorEvent
import hu.jalvera.bdk.event.user.ProfileImageUploadedEvent
import hu.jalvera.bdk.event.user.ProfilePictureDeletedEvent
import hu.jalvera.bdk.repository.base.BaseRepository
import hu.jalvera.bdk.repository.model.UserItem
import hu.jalvera.bdk.repository.network.Response
import hu.jalvera.bdk.repository.network.api.UserItemAPI

import java.io.File
import java.net.HttpURLConnection

import kotlinx.coroutines.launch

import org.koin.core.inject

class UserItemRepository : BaseRepository() {

    private val api: UserItemAPI by inject()

    /**
     * Written only by deleteProfile, which clears both stored tokens.
     */
    private val preferences: BDKPreferences by inject()

    /**
     * Backed directly by the DAO query, so getUserItem never sets it; a row inserted into room
     * reaches observers through this LiveData.
     */
    val userItemLiveData: LiveData<UserItem> = room.userItemDao().getUserItem()

    /**
     * Exposed as read-only but created mutable; only getProfileImage writes it, by casting back to
     * MutableLiveData.
     */
    val userItemProfileImageUrlLiveData: LiveData<String> = MutableLiveData()

    /**
     * Holds the image waiting for upload; set by setProfileImageFile and reset to null after a
     * successful upload.
     */
    val profileImageFileLiveData: LiveData<File> = MutableLiveData()

    /**
     * Holds the pending new password; after a successful change it is reset to null, so a later
     * changePassword call sends nothing until setPassword runs again.
     */
    val passwordLiveData: LiveData<String> = MutableLiveData()

    fun getUserItem() {
        launch {
            // Only 401 gets its own event here; any other failure code becomes UnknownErrorEvent.
            when (val response = handleCallSuspending { api.getUserItem() }) {
                is Response.Success -> {
                    // The server copy is stored rather than posted, and observers of
                    // userItemLiveData receive it from the database.
                    room.userItemDao().insertUserItem(response.data)
                }
                is Response.Failure -> {
                    when (response.code) {
                        HttpURLConnection.HTTP_UNAUTHORIZED -> {
                            bus.post(AuthorizationInformationIsMissingOrInvalidEvent(response.message))
                        }
                        else -> bus.post(UnknownErrorEvent(response.message))
                    }
                }
                Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    fun getProfileImage() {
        launch {
            // On success the returned URL is posted to userItemProfileImageUrlLiveData; a 404 is
            // reported as NoProfileImageEvent rather than as an unknown error.
            when (val response = handleCallSuspending { api.getUserProfileImageUrl() }) {
                is Response.Success -> (userItemProfileImageUrlLiveData as MutableLiveData<String>).postValue(response.data)
                is Response.Failure -> {
                    when (response.code) {
                        HttpURLConnection.HTTP_UNAUTHORIZED -> bus.post(AuthorizationInformationIsMissingOrInvalidEvent(response.message))
                        HttpURLConnection.HTTP_NOT_FOUND -> bus.post(NoProfileImageEvent(response.message))
                        else -> bus.post(UnknownErrorEvent(response.message))
                    }
                }
                Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    fun changePassword() {
        // Reads the value synchronously; when no password is pending nothing is sent.
        passwordLiveData.value?.let {
            launch {
                // The password sent is the value captured when changePassword was called, so a
                // setPassword during the request does not change it.
                when (val response = handleCallSuspending { api.changePassword(it) }) {
                    is Response.Success -> {
                        (passwordLiveData as MutableLiveData<String?>).postValue(null)
                        // The pending password is reset with postValue before this event is
                        // posted.
                        bus.post(PasswordChangedEvent())
                    }
                    is Response.Failure -> {
                        when (response.code) {
                            // For a password change a 400 is treated as the password not meeting
                            // difficulty rules; other codes fall through to the unknown error event.
                            HttpURLConnection.HTTP_BAD_REQUEST -> bus.post(PasswordDifficultyNotGoodEvent(response.message))
                            HttpURLConnection.HTTP_UNAUTHORIZED -> bus.post(AuthorizationInformationIsMissingOrInvalidEvent(response.message))
                            else -> bus.post(UnknownErrorEvent(response.message))
                        }
                    }
                    Response.NetworkError -> bus.post(NetworkErrorEvent())
                }
            }
        }
    }

    fun uploadProfileImage() {
        // With no file set the method returns without a request or any event.
        profileImageFileLiveData.value?.let {
            launch {
                when (val response = handleCallSuspending {
                    // Sends the file name, its length in bytes as a decimal string and a fixed
                    // "image/jpeg" type alongside the body from createRequestBodyImagePart; for
                    // example, a 20480-byte file sends "20480" whatever its real format.
                    api.uploadProfilePicture(
                        it.name,
                        it.length().toString(),
                        "image/jpeg",
                        createRequestBodyImagePart(it)
                    )
                }) {
                    is Response.Success -> {
                        (profileImageFileLiveData as MutableLiveData<File?>).postValue(null)
                        bus.post(ProfileImageUploadedEvent())
                    }
                    is Response.Failure -> {
                        when (response.code) {
                            // Both 400 and 409 are reported as the same
                            // ProfileImageUploadErrorEvent.
                            HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_CONFLICT -> bus.post(
                                ProfileImageUploadErrorEvent(response.message)
                            )
                            HttpURLConnection.HTTP_UNAUTHORIZED -> bus.post(AuthorizationInformationIsMissingOrInvalidEvent(response.message))
                            else -> bus.post(UnknownErrorEvent(response.message))
                        }
                    }
                    Response.NetworkError -> bus.post(NetworkErrorEvent())
                }
            }
        }
    }

    fun saveFCMToken(token: String) {
        launch {
            // Success needs no follow-up here; only failures and network errors post events.
            when (val response = handleCallSuspending { api.saveFCMDeviceToken(token) }) {
                is Response.Success -> {
                    // NO-OP
                }
                is Response.Failure -> {
                    when (response.code) {
                        HttpURLConnection.HTTP_UNAUTHORIZED -> bus.post(AuthorizationInformationIsMissingOrInvalidEvent(response.message))
                        else -> bus.post(UnknownErrorEvent(response.message))
                    }
                }
                Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    fun deleteProfilePicture() {
        launch {
            // A 404 means there was no picture to delete and gets its own event.
            when (val response = handleCallSuspending { api.deleteProfilePicture() }) {
                is Response.Success -> bus.post(ProfilePictureDeletedEvent())
                is Response.Failure -> {
                    when (response.code) {
                        HttpURLConnection.HTTP_UNAUTHORIZED -> bus.post(AuthorizationInformationIsMissingOrInvalidEvent(response.message))
                        HttpURLConnection.HTTP_NOT_FOUND -> bus.post(NoProfilePictureToDeleteEvent(response.message))
                        else -> bus.post(UnknownErrorEvent(response.message))
                    }
                }
                Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    fun deleteProfile() {
        launch {
            when (val response = handleCallSuspending { api.deleteUserItem() }) {
                is Response.Success -> {
                    bus.post(ProfileDeletedEvent())
                    // Both stored tokens are nulled and all local user data removed only after the
                    // server confirms deletion; on any failure the local data is left as it was.
                    preferences.FCMToken = null
                    preferences.accessToken = null
                    room.userItemDao().deleteAllUserData()
                }
                is Response.Failure -> {
                    when (response.code) {
                        HttpURLConnection.HTTP_UNAUTHORIZED -> bus.post(AuthorizationInformationIsMissingOrInvalidEvent(response.message))
                        else -> bus.post(UnknownErrorEvent(response.message))
                    }
                }
                Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    /**
     * postValue hands the file to the main thread, so profileImageFileLiveData.value holds it only
     * once that update has run; passing null clears the pending upload.
     */
    fun setProfileImageFile(file: File?) {
        (profileImageFileLiveData as MutableLiveData<File?>).postValue(file)
    }

    /**
     * Sets value directly, which LiveData allows only on the main thread, so changePassword can
     * read the password immediately afterwards.
     */
    fun setPassword(password: String) {
        (passwordLiveData as MutableLiveData<String?>).value = password
    }
}
