/*
 * Collects the photo and location parts of a report into the ReportUploadData held by
 * ReportUploadRepository. The camera screen keeps its temporary file and Uri here between calls,
 * and the chosen image Uri goes straight to the repository. setCoordinates stores the position and
 * hands it to PlacesRepository for an address lookup. saveReport must run after that lookup has
 * produced a value: it reads the latest geocoding result, writes the coordinates and the first
 * result's address parts into the shared upload data and posts it back. isNecessaryDataProvided
 * tells which report screens may be shown.
 */
package hu.jalvera.bdk.viewModel.report

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.model.LatLng

import hu.jalvera.bdk.enums.ReportScreenType
import hu.jalvera.bdk.repository.PlacesRepository
import hu.jalvera.bdk.repository.ReportUploadRepository
import hu.jalvera.bdk.repository.model.ReportUploadData
import hu.jalvera.bdk.repository.model.enumeration.AddressComponentType
import hu.jalvera.bdk.repository.model.googlemaps.Location
import hu.jalvera.bdk.repository.model.googlemaps.Result

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.koin.core.KoinComponent
import org.koin.core.inject

class TakePhotoViewModel(
    application: Application
) : AndroidViewModel(application), KoinComponent, CoroutineScope {
    override val coroutineContext: CoroutineContext = Dispatchers.IO

    private val reportUploadRepository: ReportUploadRepository by inject()
    private val placesRepository: PlacesRepository by inject()
    /**
     * These two are only stored for the caller to read back through getTempFileAndUri; no other
     * method here uses them.
     */
    private var tempFile: File? = null
    private var tempFileUri: Uri? = null
    /**
     * Set only by setCoordinates and read by saveReport; it stays null until a non-null array
     * arrives.
     */
    private var latLng: LatLng? = null
    val reportImageUriLiveData: LiveData<Uri> = reportUploadRepository.reportImageUriLiveData
    /**
     * Read from the same repository property that TypeSelectorViewModel uses, where the event type
     * gets set.
     */
    private val reportUploadDataLiveData: LiveData<ReportUploadData> = reportUploadRepository.reportUploadDataLiveData

    fun setTempFileAndUri(file: File?, uri: Uri?) {
        tempFile = file
        tempFileUri = uri
    }

    fun getTempFileAndUri(): Pair<File?, Uri?> {
        return Pair(tempFile, tempFileUri)
    }

    fun setReportImageUri(imageUri: Uri?) {
        reportUploadRepository.setReportImageUri(imageUri)
    }

    /**
     * Index 0 is latitude and 1 is longitude, so [47.5, 19.04] gives Location(lat = 47.5, lng =
     * 19.04); a null array keeps the earlier position, and an array shorter than two throws.
     */
    fun setCoordinates(latLong: DoubleArray?) {
        latLong?.let {
            placesRepository.getAddressByLocation(Location(lat = it[0], lng = it[1]))
            latLng = LatLng(it[0], it[1])
        }
    }

    /**
     * If no geocoding value exists yet, only the coordinates are written and the previous address
     * fields stay as they were.
     */
    fun saveReport() {
        val currentAddress = if (placesRepository.reverseGeocodingResultsLiveData.value != null)
            // An empty results list, a place with no known address, gives no address either.
            placesRepository.reverseGeocodingResultsLiveData.value!!.results.firstOrNull() else null

        // Nothing is saved when the repository holds no upload data. The fields are set on the
        // held object itself before postValue, so value already shows them before observers are
        // notified.
        reportUploadDataLiveData.value?.let {
            // A null latLng clears both gps fields.
            it.gpsX = latLng?.latitude
            it.gpsY = latLng?.longitude
            currentAddress?.let { address ->
                it.place = addressComponentsToStreetAddress(address)
                it.zipCode = getPostalCode(address)
                it.street = getStreet(address)
                it.houseNumber = getHouseNumber(address)
            }
            (reportUploadDataLiveData as MutableLiveData).postValue(it)
        }
    }

    /**
     * Each getter returns the longName of the first component tagged with its type, or null when
     * the result or such a component is missing.
     */
    private fun getHouseNumber(result: Result?): String? {
        return result?.addressComponents
            ?.firstOrNull { addressComponent ->
                addressComponent.types.contains(AddressComponentType.STREET_NUMBER)
            }?.longName
    }

    private fun getStreet(result: Result?): String? {
        return result?.addressComponents
            ?.firstOrNull { addressComponent ->
                addressComponent.types.contains(AddressComponentType.ROUTE)
            }?.longName
    }

    private fun addressComponentsToStreetAddress(result: Result?): String? {
        val city = result?.addressComponents
            ?.firstOrNull { addressComponent ->
                addressComponent.types.contains(AddressComponentType.LOCALITY)
            }?.longName
        val street = result?.addressComponents
            ?.firstOrNull { addressComponent ->
                addressComponent.types.contains(AddressComponentType.ROUTE)
            }?.longName
        val houseNumber = result?.addressComponents
            ?.firstOrNull { addressComponent ->
                addressComponent.types.contains(AddressComponentType.STREET_NUMBER)
            }?.longName
        // With city "Budapest", street "Fő utca" and number "12" this yields "Budapest, Fő utca
        // 12"; a missing part is left out, and with none of them the place is null.
        return listOfNotNull(city, listOfNotNull(street, houseNumber).joinToString(" ").ifEmpty { null })
            .joinToString(", ").ifEmpty { null }
    }

    private fun getPostalCode(result: Result?): String? {
        return result?.addressComponents
            ?.firstOrNull { addressComponent ->
                addressComponent.types.contains(AddressComponentType.POSTAL_CODE)
            }?.longName
    }

    /**
     * The selector and photo screens are always allowed. Later screens need an event type, which
     * TypeSelectorViewModel.setEventType sets, and any other screen type gives false.
     */
    fun isNecessaryDataProvided(screenType: Int): Boolean {
        return when (ReportScreenType.getReportScreenType(screenType)) {
            ReportScreenType.TYPE_SELECTOR, ReportScreenType.TAKE_PHOTO -> true
            ReportScreenType.LOCATION_MODE, ReportScreenType.ADD_COMMENT, ReportScreenType.SUMMARY ->
                reportUploadDataLiveData.value?.eventTypeId != null
            else -> false
        }
    }
}
