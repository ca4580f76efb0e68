/*
 * Exposes the shared report upload data and the online state, and answers for each report screen
 * type whether enough data is present.
 */
package hu.jalvera.bdk.viewModel.report

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.enums.ReportScreenType
import hu.jalvera.bdk.repository.CommonRepository
import hu.jalvera.bdk.repository.ReportUploadRepository
import hu.jalvera.bdk.repository.model.ReportUploadData
import org.koin.core.KoinComponent
import org.koin.core.inject

class LocationModeViewModel : ViewModel(), KoinComponent {
    private val reportUploadRepository by inject<ReportUploadRepository>()
    private val commonRepository by inject<CommonRepository>()

    val reportUploadDataLiveData: LiveData<ReportUploadData> = reportUploadRepository.reportUploadDataLiveData
    val onlineStateLiveData: LiveData<Boolean> = commonRepository.onlineStateLiveData

    fun isNecessaryDataProvided(screenType: Int) = when (ReportScreenType.getReportScreenType(screenType)) {
        ReportScreenType.TYPE_SELECTOR,
        ReportScreenType.TAKE_PHOTO,
        ReportScreenType.LOCATION_MODE -> true
        // ADD_COMMENT and SUMMARY both need a non-null eventTypeId here. With no upload data
        // value, the ?. chain gives null and the check returns false.
        ReportScreenType.ADD_COMMENT,
        ReportScreenType.SUMMARY -> reportUploadDataLiveData.value?.eventTypeId != null
        else -> false
    }
}
