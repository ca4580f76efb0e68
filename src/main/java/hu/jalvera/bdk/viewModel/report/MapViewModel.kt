package hu.jalvera.bdk.viewModel.report

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng
import hu.jalvera.bdk.repository.PlacesRepository
import hu.jalvera.bdk.repository.ReportUploadRepository
import hu.jalvera.bdk.repository.model.enumeration.AddressComponentType
import hu.jalvera.bdk.repository.model.googlemaps.Location
import hu.jalvera.bdk.repository.model.googlemaps.Result
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The place picked on the map: its coordinates, and its address from reverse geocoding.
 */
class MapViewModel : ViewModel(), KoinComponent {
    private val placesRepository: PlacesRepository by inject()
    private val reportUploadRepository: ReportUploadRepository by inject()

    /**
     * Null until setLatLng runs. saveReport then stores null coordinates.
     */
    private var latLng: LatLng? = null

    /**
     * Only the first reverse geocoding result is used. With no results it is null.
     */
    private val firstResultLiveData: LiveData<Result?> =
        Transformations.map(placesRepository.reverseGeocodingResultsLiveData) { it?.results?.firstOrNull() }

    /**
     * The formatted address of the picked place; the screen observes it, which also keeps the
     * first result current for saveReport.
     */
    val addressLiveData: LiveData<String> = Transformations.map(firstResultLiveData) { it?.formattedAddress }

    fun setLatLng(latLng: LatLng) {
        this.latLng = latLng
        // The point is kept at once, but its address arrives later through the reverse geocoding
        // live data.
        placesRepository.getAddressByLocation(Location(latLng.latitude, latLng.longitude))
    }

    fun saveReport() {
        val reportUploadDataLiveData = reportUploadRepository.reportUploadDataLiveData
        // Without a report in progress nothing is saved.
        reportUploadDataLiveData.value?.let {
            // gpsX takes the latitude and gpsY the longitude.
            it.gpsX = latLng?.latitude
            it.gpsY = latLng?.longitude
            // Address fields change only when a result is present. Otherwise the earlier ones
            // stay.
            firstResultLiveData.value?.let { result ->
                it.place = addressComponentsToStreetAddress(result)
                it.zipCode = result.longNameOf(AddressComponentType.POSTAL_CODE)
                it.street = result.longNameOf(AddressComponentType.ROUTE)
                it.houseNumber = result.longNameOf(AddressComponentType.STREET_NUMBER)
            }
            (reportUploadDataLiveData as MutableLiveData).value = it
        }
    }

    private fun Result.longNameOf(type: AddressComponentType): String? =
        addressComponents.find { component -> component.types.contains(type) }?.longName

    /**
     * City, street and number as the other location screens save them: "Budapest, Margit körút 43";
     * a missing part is left out, and with none of them the place is null.
     */
    private fun addressComponentsToStreetAddress(result: Result): String? {
        val street = result.longNameOf(AddressComponentType.ROUTE)
        val houseNumber = result.longNameOf(AddressComponentType.STREET_NUMBER)
        return listOfNotNull(result.longNameOf(AddressComponentType.LOCALITY),
            listOfNotNull(street, houseNumber).joinToString(" ").ifEmpty { null }).joinToString(", ").ifEmpty { null }
    }
}
