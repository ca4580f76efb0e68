/*
 * Hands a target file to the documents repository to fetch the privacy notice, and exposes that
 * repository's privacy notice LiveData unchanged.
 */
package hu.jalvera.bdk.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.repository.DocumentsRepository
import java.io.File
import org.koin.core.KoinComponent
import org.koin.core.inject

class PrivacyNoticeViewModel : ViewModel(), KoinComponent {
    private val documentsRepository by inject<DocumentsRepository>()
    val privacyNoticeLiveData: LiveData<File> = documentsRepository.privacyNoticeLiveData

    fun fetchPrivacyNotice(file: File) {
        documentsRepository.fetchPrivacyNotice(file)
    }
}
