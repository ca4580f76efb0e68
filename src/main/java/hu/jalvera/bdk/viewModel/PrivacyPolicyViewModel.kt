/*
 * Passes privacy-policy fetch requests to the injected DocumentsRepository and exposes that
 * repository's privacy-policy LiveData unchanged for observers.
 */
package hu.jalvera.bdk.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.repository.DocumentsRepository
import java.io.File
import org.koin.core.KoinComponent
import org.koin.core.inject

class PrivacyPolicyViewModel : ViewModel(), KoinComponent {

    private val documentsRepository: DocumentsRepository by inject()

    /**
     * Reading this in the initializer resolves the injected repository when the ViewModel is
     * constructed.
     */
    val privacyPolicyLiveData: LiveData<File> = documentsRepository.privacyPolicyLiveData

    fun fetchPrivacyPolicy(file: File) {
        documentsRepository.fetchPrivacyPolicy(file)
    }
}
