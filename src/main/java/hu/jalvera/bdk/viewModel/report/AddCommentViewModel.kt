/*
 * Edits the description on the report upload data shared through the repository, and answers for
 * each report screen type whether enough data is present.
 */
package hu.jalvera.bdk.viewModel.report

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.enums.ReportScreenType
import hu.jalvera.bdk.repository.ReportUploadRepository
import hu.jalvera.bdk.repository.model.ReportUploadData
import org.koin.core.KoinComponent
import org.koin.core.inject

class AddCommentViewModel : ViewModel(), KoinComponent {
    private val reportUploadRepository by inject<ReportUploadRepository>()

    val reportUploadDataLiveData: LiveData<ReportUploadData> = reportUploadRepository.reportUploadDataLiveData

    fun setDescription(description: String) {
        // Does nothing while the LiveData holds no value. Otherwise it changes the current object
        // in place and posts that same object back, and the cast throws unless the repository's
        // LiveData is a MutableLiveData.
        reportUploadDataLiveData.value?.run {
            eventDescription = description
            (reportUploadDataLiveData as MutableLiveData).postValue(this)
        }
    }

    fun isNecessaryDataProvided(screenType: Int) = when (ReportScreenType.getReportScreenType(screenType)) {
        ReportScreenType.TYPE_SELECTOR,
        ReportScreenType.TAKE_PHOTO,
        ReportScreenType.LOCATION_MODE,
        ReportScreenType.ADD_COMMENT -> true
        // SUMMARY needs an event type id: a null eventTypeId, or no upload data at all, gives
        // false. Unmatched screen types also give false.
        ReportScreenType.SUMMARY -> reportUploadDataLiveData.value?.eventTypeId != null
        else -> false
    }
}
