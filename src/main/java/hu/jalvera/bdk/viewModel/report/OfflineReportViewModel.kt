/*
 * Passes calls through to ReportUploadRepository: it reads the uri of the stored report image and
 * asks the repository to send any stored reports, with an optional image file.
 */
package hu.jalvera.bdk.viewModel.report

import android.net.Uri
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.repository.ReportUploadRepository
import java.io.File
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Used by OfflineReportService to send the report stored while offline.
 */
class OfflineReportViewModel : ViewModel(), KoinComponent {
    private val reportUploadRepository: ReportUploadRepository by inject()

    /**
     * Read from the repository again on every access, so a null result from the repository comes
     * back as is.
     */
    val storedReportImageUri: Uri?
        get() = reportUploadRepository.getStoredReportImageUri()

    fun sendStoredReportsIfAny(imageFile: File?) {
        reportUploadRepository.sendStoredReportsIfAny(imageFile)
    }
}
