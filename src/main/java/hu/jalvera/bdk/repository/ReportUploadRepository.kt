/*
 * Holds the report being composed and its picture URI in LiveData, saves them to the local room
 * database, and uploads them through ReportsAPI. A report is always sent before its picture,
 * because the picture upload needs the id the server returns for the report. Results are not
 * returned to callers; each outcome is posted on bus as an event. Both live values are reset, by
 * posting an empty ReportUploadData or a null URI, after a save, after a successful send and after
 * each picture upload attempt.
 */
package hu.jalvera.bdk.repository

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import hu.jalvera.bdk.event.authentication.AuthorizationInformationIsMissingOrInvalidEvent
import hu.jalvera.bdk.event.common.BadRequestEvent
import hu.jalvera.bdk.event.common.ConflictEvent
import hu.jalvera.bdk.event.common.NetworkErrorEvent
import hu.jalvera.bdk.event.common.UnknownErrorEvent
import hu.jalvera.bdk.event.report.ReportPictureSentEvent
import hu.jalvera.bdk.event.report.ReportPictureUploadErrorEvent
import hu.jalvera.bdk.event.report.ReportSentEvent
import hu.jalvera.bdk.repository.base.BaseRepository
import hu.jalvera.bdk.repository.model.ImageFile
import hu.jalvera.bdk.repository.model.ReportUploadData
import hu.jalvera.bdk.repository.network.Response
import hu.jalvera.bdk.repository.network.api.ReportsAPI
import java.io.File
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.inject

class ReportUploadRepository : BaseRepository() {

    private val api: ReportsAPI by inject()

    private val _reportUploadDataLiveData = MutableLiveData<ReportUploadData>()
    val reportUploadDataLiveData: LiveData<ReportUploadData> get() = _reportUploadDataLiveData

    private val _reportImageUriLiveData = MutableLiveData<Uri>()
    val reportImageUriLiveData: LiveData<Uri> get() = _reportImageUriLiveData

    init {
        // postValue applies the value later on the main thread, so reportUploadDataLiveData.value
        // can still be null just after construction.
        initCurrentReportItem()
    }

    /**
     * A null uri clears the current picture; like every setter here, the new value shows up only
     * after the main thread handles the post.
     */
    fun setReportImageUri(uri: Uri?) = _reportImageUriLiveData.postValue(uri)

    /**
     * Blocks the calling thread until the database read on Dispatchers.Default finishes; returns
     * null when no image row is stored or its imageUri is null.
     */
    fun getStoredReportImageUri(): Uri? {
        var uri: Uri? = null

        runBlocking {
            withContext(Dispatchers.Default) {
                val imageFile = room.imageFileDao().get()

                uri = imageFile?.imageUri?.let { Uri.parse(it) }
            }
        }

        return uri
    }

    fun saveReport() {
        // The value is read before the reset below, so the copy saved to the database is the
        // report as it was at call time.
        reportUploadDataLiveData.value?.let {
            launch {
                room.reportUploadDataDao().delete()
                // Deleting before inserting replaces the stored report instead of adding a second
                // one.
                room.reportUploadDataDao().insert(it)
            }

            // The reset is posted right after the coroutine starts, without waiting for the
            // insert; the captured report is not affected.
            initCurrentReportItem()
        }

        reportImageUriLiveData.value?.let {
            launch {
                // overwrite older report image by deleting then creating new image
                room.imageFileDao().delete()
                room.imageFileDao().insert(ImageFile(it.toString()))
            }

            initCurrentReportImage()
        }
    }

    /**
     * The picture sent is the imageFile given by the caller; the stored image URI is only restored
     * into the live data.
     */
    fun sendStoredReportsIfAny(imageFile: File?) {
        launch {
            val reportUploadData = room.reportUploadDataDao().get()

            // upload if only report data presents - if no report data than no report exists at all
            reportUploadData?.let {
                // Restores the stored report into the live data; the stored copy itself is what is
                // sent, because postValue is asynchronous and a read of the live data may still
                // see the previous value.
                _reportUploadDataLiveData.postValue(it)

                val reportImageUri = room.imageFileDao().get()?.imageUri

                _reportImageUriLiveData.postValue(reportImageUri?.let { Uri.parse(it) })

                // When the report send fails, the returned id is null and no picture is uploaded;
                // the stored copy stays in the database because only a successful send clears it.
                uploadReportImage(sendReportUploadData(it), imageFile)
            }
        }
    }

    fun sendReportAndImage(imageFile: File?) {
        launch {
            // report info has to be uploaded first because the picture is attached to the returned report id
            val reportItemId = sendReportUploadData(reportUploadDataLiveData.value ?: return@launch)

            uploadReportImage(reportItemId, imageFile)
        }
    }

    /**
     * Returns the report id from the server on Success and null on Failure or NetworkError.
     */
    private suspend fun sendReportUploadData(reportUploadData: ReportUploadData) : Int? {
        var reportItemId: Int? = null

        when (val serverResponse = handleCallSuspending {
            api.sendReport(reportUploadData)
        }) {
            is Response.Success -> {
                // reset report data to 'empty' one because it has been sent successfully
                initCurrentReportItem()

                // Runs only on success, so a failed send keeps the offline copy for
                // sendStoredReportsIfAny to retry.
                clearOfflineReportData()

                bus.post(ReportSentEvent())

                reportItemId = serverResponse.data
            }
            is Response.Failure -> {
                // For example, a 409 posts ConflictEvent and a 500 falls through to
                // UnknownErrorEvent.
                bus.post(
                    when (serverResponse.code) {
                        // any other error code is treated as UnknownErrorEvent
                        HttpURLConnection.HTTP_CONFLICT ->
                            ConflictEvent(serverResponse.message)

                        HttpURLConnection.HTTP_BAD_REQUEST ->
                            BadRequestEvent(serverResponse.message)

                        HttpURLConnection.HTTP_UNAUTHORIZED ->
                            AuthorizationInformationIsMissingOrInvalidEvent(serverResponse.message)

                        else -> UnknownErrorEvent(serverResponse.message)
                    }
                )
            }
            is Response.NetworkError ->
                bus.post(NetworkErrorEvent())
        }

        return reportItemId
    }

    private suspend fun uploadReportImage(reportItemId: Int?, imageFile: File?) {
        imageFile ?: return
        // A missing file or a missing report id skips the upload and also skips the picture reset
        // at the end.
        reportItemId ?: return

        when (val serverResponse = handleCallSuspending {
            api.uploadReportPicture(
                reportItemId,
                imageFile.name,
                imageFile.length().toString(),
                "image/jpeg",
                createRequestBodyImagePart(imageFile)
            )
        }) {
            is Response.Success ->
                bus.post(ReportPictureSentEvent())
            is Response.Failure ->
                bus.post(
                    when (serverResponse.code) {
                        // Conflict and bad request both post the same
                        // ReportPictureUploadErrorEvent.
                        HttpURLConnection.HTTP_CONFLICT ->
                            ReportPictureUploadErrorEvent(serverResponse.message)
                        HttpURLConnection.HTTP_BAD_REQUEST ->
                            ReportPictureUploadErrorEvent(serverResponse.message)
                        HttpURLConnection.HTTP_UNAUTHORIZED ->
                            AuthorizationInformationIsMissingOrInvalidEvent(serverResponse.message)
                        else -> UnknownErrorEvent(serverResponse.message)
                    }
                )
            is Response.NetworkError ->
                bus.post(NetworkErrorEvent())
        }

        // Runs after every outcome, failures included, so the current picture URI is cleared even
        // when the upload did not succeed.
        initCurrentReportImage()
    }

    private fun initCurrentReportItem() =
        _reportUploadDataLiveData.postValue(ReportUploadData())

    private fun initCurrentReportImage() = _reportImageUriLiveData.postValue(null)

    private fun clearOfflineReportData() {
        // The deletes run in their own coroutine, so the send does not wait for them to finish.
        launch {
            room.reportUploadDataDao().delete()
            room.imageFileDao().delete()
        }
    }
}
