/*
 * Checks whether the API is reachable and reports the result as bus events. It also holds an
 * online flag for observers and clears stored session data, while ping results and user-data
 * deletion arrive after the calls return.
 */
package hu.jalvera.bdk.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import hu.jalvera.bdk.BDKPreferences
import hu.jalvera.bdk.event.common.ApiIsAvailableEvent
import hu.jalvera.bdk.event.common.ApiIsUnavailableEvent
import hu.jalvera.bdk.event.common.NetworkErrorEvent
import hu.jalvera.bdk.repository.base.BaseRepository
import hu.jalvera.bdk.repository.network.Response
import hu.jalvera.bdk.repository.network.api.CommonAPI
import kotlinx.coroutines.launch
import org.koin.core.inject

class CommonRepository : BaseRepository() {

    private val api: CommonAPI by inject()
    private val preferences: BDKPreferences by inject()

    val onlineStateLiveData: LiveData<Boolean> = MutableLiveData<Boolean>()
    /**
     * postValue works from any thread, but if several values are posted before the main thread
     * runs, observers see only the last.
     */
    fun setOnlineState(value: Boolean) = (onlineStateLiveData as MutableLiveData).postValue(value)

    fun ping() {
        launch {
            // Each response case posts exactly one event; ping itself returns nothing.
            when (val response = handleCallSuspending { api.ping() }) {
                is Response.Success -> bus.post(ApiIsAvailableEvent())
                is Response.Failure -> bus.post(ApiIsUnavailableEvent(response.message))
                Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    fun clearData() {
        preferences.accessToken = null
        preferences.FCMToken = null
        // The tokens are cleared at once, but the rows are deleted later in a coroutine.
        launch { room.userItemDao().deleteAllUserData() }
    }
}
