/*
 * Derives a logged-in flag from the repository's user LiveData: true while a user item is present,
 * false when it is null.
 */
package hu.jalvera.bdk.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations.map
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.repository.UserItemRepository
import org.koin.core.KoinComponent
import org.koin.core.inject

class SplashViewModel : ViewModel(), KoinComponent {

    private val userItemRepository: UserItemRepository by inject()

    private val isUserLoggedInLiveData: LiveData<Boolean> =
        map(userItemRepository.userItemLiveData) { it != null }

    fun isUserLoggedInLiveData() = isUserLoggedInLiveData
}
