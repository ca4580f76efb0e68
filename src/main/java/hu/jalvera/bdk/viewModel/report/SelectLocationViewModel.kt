/*
 * Drives the location step of a report: typed text is sent for place predictions, a chosen place
 * id is resolved to coordinates and an address, and coordinates are reverse geocoded back into
 * address components. Repository LiveData is mapped into item models, LocationResult values and a
 * first geocoding result. saveReport copies that result into the shared upload data, and
 * saveOffline stores a free text address instead. Both do nothing until the upload data holds a
 * value.
 */
package hu.jalvera.bdk.viewModel.report

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.itemmodel.PredictionItemModel
import hu.jalvera.bdk.repository.CommonRepository
import hu.jalvera.bdk.repository.PlacesRepository
import hu.jalvera.bdk.repository.ReportUploadRepository
import hu.jalvera.bdk.repository.model.ReportUploadData
import hu.jalvera.bdk.repository.model.enumeration.AddressComponentType
import hu.jalvera.bdk.repository.model.googlemaps.Location
import hu.jalvera.bdk.repository.model.googlemaps.LocationResult
import hu.jalvera.bdk.repository.model.googlemaps.Result
import org.koin.core.KoinComponent
import org.koin.core.inject

class SelectLocationViewModel : ViewModel(), KoinComponent {
    private val placesRepository: PlacesRepository by inject()
    private val reportUploadRepository: ReportUploadRepository by inject()
    private val commonRepository: CommonRepository by inject()

    /**
     * Each prediction keeps only its place id and description, in the repository's order.
     */
    val predictionsLiveData: LiveData<ArrayList<PredictionItemModel>> =
        Transformations.map(placesRepository.predictionsLiveData) {
            it?.map { PredictionItemModel(it.placeId, it.description) } as ArrayList<PredictionItemModel>
        }

    /**
     * getLocationResult sets this before it sends the request, so the details mapping tags the
     * incoming coordinates with the id of the most recently requested place.
     */
    private var currentPlaceId = ""

    /**
     * Null both when the response has no result list and when the list is empty; otherwise only
     * the first result is kept.
     */
    private val firstResultLiveData: LiveData<Result?> =
        Transformations.map(placesRepository.reverseGeocodingResultsLiveData) { reverseGeocoding ->
            reverseGeocoding?.results?.let {
                if (it.isNotEmpty()) {
                    return@let it[0]
                }

                return@let null
            }
        }

    /**
     * Its sources run only while something observes this mediator, so the view has to observe it
     * for either mapping to be computed.
     */
    val locationResultMediatorLiveData = MediatorLiveData<LocationResult>()

    private val locationResultLiveData: LiveData<LocationResult>
        get() = Transformations.map(placesRepository.placeDetailsLiveData) {
            LocationResult(
                currentPlaceId,
                it.result.geometry.location.latitude,
                it.result.geometry.location.longitude,
                it.result.formattedAddress
            )
        }

    val onlineStateLiveData = commonRepository.onlineStateLiveData

    private val reportUploadDataLiveData: LiveData<ReportUploadData>
        get() {
            return reportUploadRepository.reportUploadDataLiveData
        }

    init {
        locationResultMediatorLiveData.addSource(locationResultLiveData) {
            locationResultMediatorLiveData.postValue(it)
        }

        // Observed only so that the reverse geocoding result stays up to date for saveReport
        locationResultMediatorLiveData.addSource(firstResultLiveData) {

        }
    }

    fun getPredictions(expression: String) {
        placesRepository.getPredictions(expression)
    }

    fun getLocationResult(placeId: String) {
        currentPlaceId = placeId
        placesRepository.getLocationResult(placeId)
    }

    /**
     * Reverse geocoding is requested only when both coordinates are present; if either is null
     * nothing happens and the earlier geocoding result stays in place.
     */
    fun setCoordinates(locationResult: LocationResult) {
        if (locationResult.lat != null && locationResult.lng != null) {
            placesRepository.getAddressByLocation(
                Location(
                    locationResult.lat,
                    locationResult.lng
                )
            )
        }
    }

    /**
     * Copies the first reverse geocoding result into the shared upload data; if no result is
     * present every field becomes null.
     */
    fun saveReport() {
        // Nothing is written when the upload data has no value; the object is changed in place and
        // then set again to notify observers, which requires the main thread.
        reportUploadDataLiveData.value?.let {
            it.gpsX = firstResultLiveData.value?.geometry?.location?.latitude
            it.gpsY = firstResultLiveData.value?.geometry?.location?.longitude
            it.place = addressComponentsToStreetAddress(firstResultLiveData.value)
            it.zipCode = getPostalCode(firstResultLiveData.value)
            it.street = getStreet(firstResultLiveData.value)
            it.houseNumber = getHouseNumber(firstResultLiveData.value)

            (reportUploadDataLiveData as MutableLiveData).value = it
        }
    }

    /**
     * Coordinates already in the upload data are left alone; the given text replaces the place and
     * the structured address parts are cleared, since no geocoding result backs them.
     */
    fun saveOffline(address: String?) {
        reportUploadDataLiveData.value?.let {
            it.place = address
            it.zipCode = null
            it.street = null
            it.houseNumber = null

            (reportUploadDataLiveData as MutableLiveData).value = it
        }
    }

    /**
     * Takes the first component tagged as a street number; null when there is no result or no such
     * component.
     */
    private fun getHouseNumber(value: Result?): String? {
        return value?.addressComponents?.find {
            it.types.contains(AddressComponentType.STREET_NUMBER)
        }?.longName
    }

    private fun getStreet(value: Result?): String? {
        return value?.addressComponents?.find {
            it.types.contains(AddressComponentType.ROUTE)
        }?.longName
    }

    /**
     * With locality "Budapest", route "Fő utca" and number "1" this gives "Budapest, Fő utca 1".
     * A missing part is left out, and with none of them, or no result, the place is null.
     */
    private fun addressComponentsToStreetAddress(value: Result?): String? {
        val locality = value?.addressComponents?.find {
            it.types.contains(AddressComponentType.LOCALITY)
        }?.longName

        val route = value?.addressComponents?.find {
            it.types.contains(AddressComponentType.ROUTE)
        }?.longName

        val streetNumber = value?.addressComponents?.find {
            it.types.contains(AddressComponentType.STREET_NUMBER)
        }?.longName

        // With only the route "Fő utca" present, the inner join gives "Fő utca" and the outer join
        // keeps just that; an empty inner join becomes null, so no stray comma is left.
        return listOfNotNull(locality, listOfNotNull(route, streetNumber).joinToString(" ").ifEmpty { null })
            .joinToString(", ").ifEmpty { null }
    }

    private fun getPostalCode(value: Result?): String? {
        return value?.addressComponents?.find {
            it.types.contains(AddressComponentType.POSTAL_CODE)
        }?.longName
    }
}
