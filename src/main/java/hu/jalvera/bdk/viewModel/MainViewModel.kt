/*
 * Derives a login flag and an analytics identity from the repository's user item, and forwards
 * online state, ping, data clearing and push token saving to the repositories.
 */
package hu.jalvera.bdk.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.repository.CommonRepository
import hu.jalvera.bdk.repository.UserItemRepository
import org.koin.core.KoinComponent
import org.koin.core.inject

class MainViewModel : ViewModel(), KoinComponent {
    private val userItemRepository by inject<UserItemRepository>()
    private val commonRepository by inject<CommonRepository>()
    val isUserLoggedInLiveData: LiveData<Boolean> =
        Transformations.map(userItemRepository.userItemLiveData) { it != null }
    val userAnalyticsDataLiveData: LiveData<Pair<String, String>?> =
        Transformations.map(userItemRepository.userItemLiveData) {
            it?.let {
                // Yields (id as text, email) only for a logged-in user, otherwise null.
                it.id.toString() to it.email
            }
        }

    fun setOnlineState(isOnline: Boolean) {
        commonRepository.setOnlineState(isOnline)
    }

    fun ping() {
        commonRepository.ping()
    }

    fun clearUserData() {
        commonRepository.clearData()
    }

    fun saveFCMToken(token: String) {
        userItemRepository.saveFCMToken(token)
    }
}
