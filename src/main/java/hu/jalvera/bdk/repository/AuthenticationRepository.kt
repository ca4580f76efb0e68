/*
 * Wraps the authentication calls (registration, email and password login, Facebook and Google
 * token login, and logout) so that each one runs in a launched coroutine and reports its outcome
 * by posting an event on the bus rather than returning it. The methods return right away, so
 * callers must watch the bus for results. A successful login stores the returned access token in
 * preferences. A successful logout clears the stored tokens and the local user data before
 * announcing it. Failures are mapped from HTTP status codes to specific events, with unmatched
 * codes becoming UnknownErrorEvent.
 */
package hu.jalvera.bdk.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import hu.jalvera.bdk.BDKPreferences
import hu.jalvera.bdk.event.authentication.AuthorizationInformationIsMissingOrInvalidEvent
import hu.jalvera.bdk.event.authentication.BadRegistrationInputParameterEvent
import hu.jalvera.bdk.event.authentication.EmailAlreadyRegisteredEvent
import hu.jalvera.bdk.event.authentication.FacebookLoginSucceededEvent
import hu.jalvera.bdk.event.authentication.GoogleLoginSucceededEvent
import hu.jalvera.bdk.event.authentication.LoginSucceededEvent
import hu.jalvera.bdk.event.authentication.PasswordDifficultyNotGoodEvent
import hu.jalvera.bdk.event.authentication.RegistrationSucceededEvent
import hu.jalvera.bdk.event.authentication.UserLoggedOutEvent
import hu.jalvera.bdk.event.authentication.UserNotExistsEvent
import hu.jalvera.bdk.event.common.NetworkErrorEvent
import hu.jalvera.bdk.event.common.UnknownErrorEvent
import hu.jalvera.bdk.repository.base.BaseRepository
import hu.jalvera.bdk.repository.model.AccessToken
import hu.jalvera.bdk.repository.model.LoginData
import hu.jalvera.bdk.repository.model.RegistrationData
import hu.jalvera.bdk.repository.network.Response
import hu.jalvera.bdk.repository.network.api.AuthenticationAPI
import java.net.HttpURLConnection
import kotlinx.coroutines.launch
import org.koin.core.inject

class AuthenticationRepository : BaseRepository() {
    private val api: AuthenticationAPI by inject()
    private val preferences: BDKPreferences by inject()

    /**
     * Exposed as read-only LiveData but backed by a MutableLiveData, which register casts back to
     * post into; it holds the data from the latest register call.
     */
    val autoLoginData: LiveData<RegistrationData> = MutableLiveData()

    fun register(registrationData: RegistrationData) {
        // The registration data is posted before the request runs, so observers receive it even
        // when registration then fails; postValue is used because it may be called off the main
        // thread.
        launch {
            (autoLoginData as MutableLiveData).postValue(registrationData)
            val response = handleCallSuspending { api.register(registrationData) }
            when (response) {
                is Response.Success -> bus.post(RegistrationSucceededEvent())
                is Response.Failure -> {
                    bus.post(
                        when (response.code) {
                            // For example, a 409 response posts EmailAlreadyRegisteredEvent
                            // carrying the server message, while a 500 falls through to
                            // UnknownErrorEvent.
                            HttpURLConnection.HTTP_BAD_REQUEST -> BadRegistrationInputParameterEvent(response.message)
                            HttpURLConnection.HTTP_UNAUTHORIZED -> PasswordDifficultyNotGoodEvent(response.message)
                            HttpURLConnection.HTTP_CONFLICT -> EmailAlreadyRegisteredEvent(response.message)
                            else -> UnknownErrorEvent(response.message)
                        }
                    )
                }
                Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    fun login(loginData: LoginData) {
        launch {
            val response = handleCallSuspending { api.login(loginData.email, loginData.password) }
            when (response) {
                is Response.Success -> {
                    // The token is saved before the success event is posted, so anything reacting
                    // to LoginSucceededEvent already sees the new token in preferences.
                    preferences.accessToken = response.data.accessToken
                    bus.post(LoginSucceededEvent())
                }
                is Response.Failure -> {
                    bus.post(
                        when (response.code) {
                            // Both 401 and 404 are reported the same way, so listeners cannot tell
                            // a wrong password from an unknown email.
                            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_NOT_FOUND -> UserNotExistsEvent(response.message)
                            else -> UnknownErrorEvent(response.message)
                        }
                    )
                }
                Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    fun facebookLogin(accessToken: String) {
        launch {
            val response = handleCallSuspending { api.facebookLogin(accessToken) }
            when(response) {
                is Response.Success -> {
                    preferences.accessToken = response.data.accessToken
                    bus.post(FacebookLoginSucceededEvent())
                }
                is Response.Failure -> {
                    // Unlike login, every failure code here becomes UnknownErrorEvent, whatever
                    // the status.
                    bus.post(
                        UnknownErrorEvent(response.message)
                    )
                }
                Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    fun googleLogin(accessToken: String) {
        launch {
            // Follows the same path as facebookLogin; only the API call and the success event type
            // differ.
            val response = handleCallSuspending { api.googleLogin(accessToken) }
            when(response) {
                is Response.Success -> {
                    preferences.accessToken = response.data.accessToken
                    bus.post(GoogleLoginSucceededEvent())
                }
                is Response.Failure -> {
                    bus.post(
                            UnknownErrorEvent(response.message)
                    )
                }
                Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    fun logout() {
        launch {
            val response = handleCallSuspending { api.logout() }
            when (response) {
                is Response.Success -> {
                    // Local cleanup happens only on a successful response; after a failure or
                    // network error, the access token, FCM token and stored user data all remain.
                    preferences.accessToken = null
                    preferences.FCMToken = null
                    room.userItemDao().deleteAllUserData()
                    bus.post(UserLoggedOutEvent())
                }
                is Response.Failure -> {
                    bus.post(
                        when (response.code) {
                            // A 400 from logout is treated as missing or invalid authorization
                            // information.
                            HttpURLConnection.HTTP_BAD_REQUEST -> AuthorizationInformationIsMissingOrInvalidEvent(response.message)
                            else -> UnknownErrorEvent(response.message)
                        }
                    )
                }
                Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }
}
