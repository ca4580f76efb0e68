/*
 * Shares the user repository's user LiveData with a profile view, derives the image URL from it,
 * and forwards logout to the authentication repository.
 */
package hu.jalvera.bdk.viewModel.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.repository.AuthenticationRepository
import hu.jalvera.bdk.repository.UserItemRepository
import hu.jalvera.bdk.repository.model.UserItem
import org.koin.core.KoinComponent
import org.koin.core.inject

class ProfileViewModel : ViewModel(), KoinComponent {
    private val userItemRepository by inject<UserItemRepository>()
    private val authenticationRepository by inject<AuthenticationRepository>()

    val userItemLiveData: LiveData<UserItem> = userItemRepository.userItemLiveData
    /**
     * Requests the user item once, when the ViewModel is created. This runs after userItemLiveData
     * is assigned because Kotlin runs property initializers and init blocks in declaration order.
     */
    init { userItemRepository.getUserItem() }
    val profileImageUrlLiveData
        get() = Transformations.map(userItemLiveData) {
            it?.profileImageUrl
        }

    fun logout() { authenticationRepository.logout() }
}
