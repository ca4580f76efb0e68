/*
 * Exposes the user repository's user, password and profile image LiveData to an editing screen and
 * forwards each edit to that repository. The password and image file are first stored in the
 * repository through setPassword and setImageFile. saveUserData then asks the repository to change
 * the password and upload the image, with no arguments, so it relies on the values the repository
 * holds.
 */
package hu.jalvera.bdk.viewModel.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.repository.UserItemRepository
import hu.jalvera.bdk.repository.model.UserItem
import java.io.File
import org.koin.core.KoinComponent
import org.koin.core.inject

class EditProfileViewModel : ViewModel(), KoinComponent {
    private val userItemRepository by inject<UserItemRepository>()

    val userItemLiveData: LiveData<UserItem> = userItemRepository.userItemLiveData
    val passwordLiveData: LiveData<String> = userItemRepository.passwordLiveData
    val profileImageFileLiveData: LiveData<File> = userItemRepository.profileImageFileLiveData

    /**
     * Each read builds a new LiveData mapped from userItemLiveData, and a null user yields a null
     * URL.
     */
    val profileImageUrlLiveData
        get() = Transformations.map(userItemLiveData) {
            it?.profileImageUrl
        }

    fun setPassword(password: String) {
        userItemRepository.setPassword(password)
    }

    fun setImageFile(file: File?) {
        userItemRepository.setProfileImageFile(file)
    }

    fun saveUserData() {
        userItemRepository.changePassword()
        userItemRepository.uploadProfileImage()
    }

    fun deleteProfileImage() {
        userItemRepository.deleteProfilePicture()
    }

    fun deleteProfile() {
        userItemRepository.deleteProfile()
    }

    fun getUserData() { userItemRepository.getUserItem()
    }
}
