/*
 * Exposes one call that asks the user repository to load the current user item; it keeps no state
 * of its own.
 */
package hu.jalvera.bdk.viewModel

import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.repository.UserItemRepository
import org.koin.core.KoinComponent
import org.koin.core.inject

class HomeViewModel : ViewModel(), KoinComponent {
    private val userItemRepository by inject<UserItemRepository>()

    fun getUserData() {
        userItemRepository.getUserItem()
    }
}
