/*
 * Lets the user pick the kind of problem being reported: it supplies four selectable event types,
 * writes the chosen one's value into the shared ReportUploadData and posts it, and gates report
 * screens on that choice.
 */
package hu.jalvera.bdk.viewModel.report

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import hu.jalvera.bdk.R
import hu.jalvera.bdk.enums.ReportScreenType
import hu.jalvera.bdk.itemmodel.EventTypeItemModel
import hu.jalvera.bdk.repository.ReportUploadRepository
import hu.jalvera.bdk.repository.model.ReportUploadData
import hu.jalvera.bdk.repository.model.enumeration.EventType

import org.koin.core.KoinComponent
import org.koin.core.inject

class TypeSelectorViewModel : ViewModel(), KoinComponent {

    private val reportUploadRepository: ReportUploadRepository by inject()
    val reportUploadDataLiveData: LiveData<ReportUploadData> = reportUploadRepository.reportUploadDataLiveData

    /**
     * Does nothing when the repository holds no upload data yet; the id is set on the held object
     * in place before posting.
     */
    fun setEventType(eventType: EventType) {
        reportUploadDataLiveData.value?.let {
            it.eventTypeId = eventType.value
            (reportUploadDataLiveData as MutableLiveData).postValue(it)
        }
    }

    /**
     * Unlike TakePhotoViewModel, the photo screen also needs an event type here; only the selector
     * itself is always allowed.
     */
    fun isNecessaryDataProvided(screenType: Int): Boolean {
        return when (ReportScreenType.getReportScreenType(screenType)) {
            ReportScreenType.TYPE_SELECTOR -> true
            ReportScreenType.TAKE_PHOTO, ReportScreenType.LOCATION_MODE, ReportScreenType.ADD_COMMENT,
            ReportScreenType.SUMMARY -> reportUploadDataLiveData.value?.eventTypeId != null
            else -> false
        }
    }

    /**
     * Builds a new list on every call, in this fixed order, with false as the last argument of
     * each item.
     */
    fun getEventTypeItemModels() =
        arrayListOf<EventTypeItemModel>(
            EventTypeItemModel(
                R.string.one_or_two, R.drawable.type_1_one_or_two,
                EventType.UNIQUE_ERROR, false
            ),
            EventTypeItemModel(
                R.string.three_or_more, R.drawable.type_2_three_or_more,
                EventType.SECTION_ERROR, false
            ),
            EventTypeItemModel(
                R.string.walk, R.drawable.type_3_walk,
                EventType.PEDESTRIAN_CROSSING, false
            ),
            EventTypeItemModel(
                R.string.danger, R.drawable.type_4_danger,
                EventType.IDLH, false
            )
        )
}
