/*
 * Fetches reports through ReportsAPI and stores a successful list in the Room database, which is
 * where reportsLiveData reads from. Failed calls become events posted on the bus. getReports
 * launches a coroutine and returns at once, so callers see its result only through the LiveData or
 * those events. getReport suspends and returns one item directly, or null after posting an event.
 */
package hu.jalvera.bdk.repository

import androidx.lifecycle.LiveData
import hu.jalvera.bdk.event.authentication.AuthorizationInformationIsMissingOrInvalidEvent
import hu.jalvera.bdk.event.common.NetworkErrorEvent
import hu.jalvera.bdk.event.common.UnknownErrorEvent
import hu.jalvera.bdk.repository.base.BaseRepository
import hu.jalvera.bdk.repository.model.reports.ReportItem
import hu.jalvera.bdk.repository.network.Response
import hu.jalvera.bdk.repository.network.api.ReportsAPI
import java.net.HttpURLConnection
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class ReportsRepository : BaseRepository(), KoinComponent {
    private val api: ReportsAPI by inject()

    /**
     * Read from the local database, not the network; getReports fills it by inserting the fetched
     * items.
     */
    val reportsLiveData: LiveData<List<ReportItem>> = room.reportItemDao().getReportItems()

    fun getReports() {
        launch {
            val response = handleCallSuspending { api.getReports() }
            when (response) {
                is Response.Success -> room.reportItemDao().insertReportItems(response.data)
                is Response.Failure -> {
                    when (response.code) {
                        // Only a 401 code is posted as an authorization problem; every other
                        // failure code becomes an unknown error.
                        HttpURLConnection.HTTP_UNAUTHORIZED -> bus.post(
                            AuthorizationInformationIsMissingOrInvalidEvent(
                                response.message
                            )
                        )
                        else -> bus.post(UnknownErrorEvent(response.message))
                    }
                }
                Response.NetworkError -> bus.post(NetworkErrorEvent())
            }
        }
    }

    suspend fun getReport(reportItemId: Int): ReportItem? =
        when (val response = handleCallSuspending { api.getReport(reportItemId) }) {
            is Response.Success -> response.data
            is Response.Failure -> {
                // Unlike getReports, a 401 here is not singled out and is posted as an unknown
                // error.
                bus.post(UnknownErrorEvent(response.message))
                null
            }
            Response.NetworkError -> {
                bus.post(NetworkErrorEvent())
                null
            }
        }
}
