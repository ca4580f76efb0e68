/*
 * Turns the repository's report list into row models and per-field details for one selected
 * report. Reports are sorted newest first and mapped to ReportItemItemModel rows with a type icon
 * and status. Selecting a row stores its adapter position, which is mapped back to the sorted
 * list, and every detail LiveData derives from that selected report. getReportItemById instead
 * fetches one report and pushes it into the selection directly.
 */
package hu.jalvera.bdk.viewModel

import android.app.Application
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations.map
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import hu.jalvera.bdk.R
import hu.jalvera.bdk.itemmodel.ReportItemItemModel
import hu.jalvera.bdk.repository.ReportsRepository
import hu.jalvera.bdk.repository.model.enumeration.EventType
import hu.jalvera.bdk.repository.model.enumeration.Status
import hu.jalvera.bdk.repository.model.reports.ReportItem
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class ReportItemsViewModel(application: Application) :
        AndroidViewModel(application),
        KoinComponent {

    private val resources = application.resources

    private val reportsRepository: ReportsRepository by inject()

    /**
     * Copies the newest-first reports into an ArrayList; selection positions index into this list,
     * so its order must match the rows.
     */
    private val reportItemListLiveData =
            map(reportsRepository.reportsLiveData) {
                it?.sortedByDescending(ReportItem::eventTimestamp)?.let { list -> ArrayList(list) }
            }

    val reportItemItemModelsLiveData =
            map(reportItemListLiveData) { reportItems ->
                reportItems?.sortedByDescending(ReportItem::eventTimestamp)?.map {
                    ReportItemItemModel(
                            when (it.eventTypeId) {
                                EventType.UNIQUE_ERROR.value -> ResourcesCompat.getDrawable(
                                        resources,
                                        R.drawable.type_1_one_or_two,
                                        null)
                                EventType.SECTION_ERROR.value -> ResourcesCompat.getDrawable(
                                        resources,
                                        R.drawable.type_2_three_or_more,
                                        null)
                                EventType.PEDESTRIAN_CROSSING.value -> ResourcesCompat.getDrawable(
                                        resources,
                                        R.drawable.type_3_walk,
                                        null)
                                EventType.IDLH.value -> ResourcesCompat.getDrawable(
                                        resources,
                                        R.drawable.type_4_danger,
                                        null)
                                else -> null
                            },
                            it.imageUrl,
                            it.date,
                            it.place,
                            Status.getStatusByValue(it.status))
                }?.toCollection(ArrayList())
            }

    private val selectedReportItemAdapterPositionLiveData = MutableLiveData<Int>()

    private val selectedReportItemLiveData =
            map(selectedReportItemAdapterPositionLiveData) {
                // Reads the list's current value without observing it, so it yields null before
                // the list has loaded, throws on a position past the list's end, and keeps the old
                // item after a refresh until a position is set again.
                it?.let { adapterPosition -> reportItemListLiveData.value?.get(adapterPosition) }
            }

    val latLngLiveData = map(selectedReportItemLiveData) {
        // A location is produced only when both coordinates are present, with gpsX as latitude and
        // gpsY as longitude.
        it?.let { reportItem ->
            if (reportItem.gpsX != null && reportItem.gpsY != null)
                LatLng(reportItem.gpsX, reportItem.gpsY) else null
        }
    }

    val dateLiveData = map(selectedReportItemLiveData) {
        it?.date
    }

    val addressLiveData = map(selectedReportItemLiveData) {
        it?.place
    }

    val descriptionLiveData = map(selectedReportItemLiveData) {
        it?.eventDescription
    }

    val typeImageLiveData = map(selectedReportItemLiveData) {
        // Uses the same drawable per event type as the row icons; no selection or an unknown type
        // gives null.
        when (it?.eventTypeId) {
            EventType.UNIQUE_ERROR.value
            -> ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.type_1_one_or_two,
                    null)
            EventType.SECTION_ERROR.value
            -> ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.type_2_three_or_more,
                    null)
            EventType.PEDESTRIAN_CROSSING.value
            -> ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.type_3_walk,
                    null)
            EventType.IDLH.value
            -> ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.type_4_danger,
                    null)
            else -> null
        }
    }

    val imageUrlLiveData = map(selectedReportItemLiveData) {
        it?.imageUrl
    }

    val statusLiveData = map(selectedReportItemLiveData) {
        Status.getStatusByValue(it?.status)
    }

    fun setSelectedReportItem(adapterPosition: Int) {
        // Every detail LiveData recomputes from this position through selectedReportItemLiveData
        // while it is observed.
        selectedReportItemAdapterPositionLiveData.value = adapterPosition
    }

    fun getReportItemList() {
        // Results arrive through reportsLiveData, which feeds both the sorted list and the row
        // models.
        reportsRepository.getReports()
    }

    fun getReportItemById(reportItemId: Int) {
        // Runs in viewModelScope, so it is cancelled when the ViewModel is cleared; a later
        // setSelectedReportItem call replaces the fetched item.
        viewModelScope.launch {
            // The mapped LiveData is mutable underneath, so the fetched item is set on it directly
            (selectedReportItemLiveData as MutableLiveData<ReportItem?>).value =
                    reportsRepository.getReport(reportItemId)
        }
    }
}
