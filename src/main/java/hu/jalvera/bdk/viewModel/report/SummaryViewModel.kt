/*
 * Backs the summary step of a report: it exposes the shared upload data, image URI and online
 * state from the repositories, stamps the event time, and passes send and save requests on to the
 * upload repository.
 */
package hu.jalvera.bdk.viewModel.report

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.enums.ReportScreenType
import hu.jalvera.bdk.repository.CommonRepository
import hu.jalvera.bdk.repository.ReportUploadRepository
import hu.jalvera.bdk.repository.model.ReportUploadData
import java.io.File
import org.koin.core.KoinComponent
import org.koin.core.inject

class SummaryViewModel : ViewModel(), KoinComponent {
    private val reportUploadRepository: ReportUploadRepository by inject()
    private val commonRepository: CommonRepository by inject()

    val reportUploadDataLiveData: LiveData<ReportUploadData> = reportUploadRepository.reportUploadDataLiveData
    val reportImageUriLiveData: LiveData<Uri> = reportUploadRepository.reportImageUriLiveData
    val onlineStateLiveData: LiveData<Boolean> = commonRepository.onlineStateLiveData

    /**
     * The timestamp is written into the shared object at once, so later reads of the value see it;
     * postValue only schedules the observer notification and allows calls from any thread.
     */
    fun setTimestamp() {
        reportUploadDataLiveData.value?.let {
            it.eventTimestamp = System.currentTimeMillis()
            (reportUploadDataLiveData as MutableLiveData).postValue(it)
        }
    }

    fun sendReport(file: File?) {
        reportUploadRepository.sendReportAndImage(file)
    }

    fun saveReport() {
        reportUploadRepository.saveReport()
    }

    fun getReportImageUri() = reportImageUriLiveData.value

    /**
     * True only for the five screen types listed; any other result of getReportScreenType gives
     * false.
     */
    fun isNecessaryDataProvided(screenType: Int): Boolean {
        return when (ReportScreenType.getReportScreenType(screenType)) {
            ReportScreenType.TYPE_SELECTOR,
            ReportScreenType.TAKE_PHOTO,
            ReportScreenType.LOCATION_MODE,
            ReportScreenType.ADD_COMMENT,
            ReportScreenType.SUMMARY -> {
                true
            }
            else ->
                false
        }
    }
}
