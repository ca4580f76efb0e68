/*
 * Fetches place autocomplete predictions, place details and reverse-geocoded addresses through the
 * injected PlacesAPI, sending androidKey with every request. Each call method launches a coroutine
 * and wraps its API call in handleCallSuspending. It then branches on the returned Response: a
 * success publishes the data to one of three LiveData streams, and a network error posts a
 * NetworkErrorEvent on the bus. Observers get read-only LiveData, which the class casts back to
 * MutableLiveData to write.
 */
package hu.jalvera.bdk.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import hu.jalvera.bdk.event.common.NetworkErrorEvent
import hu.jalvera.bdk.repository.base.BaseRepository
import hu.jalvera.bdk.repository.model.googlemaps.Location
import hu.jalvera.bdk.repository.model.googlemaps.PlaceDetails
import hu.jalvera.bdk.repository.model.googlemaps.Prediction
import hu.jalvera.bdk.repository.model.googlemaps.ReverseGeocodingResults
import hu.jalvera.bdk.repository.network.Response
import hu.jalvera.bdk.repository.network.api.PlacesAPI

import kotlinx.coroutines.launch

import org.koin.core.KoinComponent
import org.koin.core.inject

class PlacesRepository(private val androidKey: String) : BaseRepository(), KoinComponent {

    //region Repository properties

    private val api: PlacesAPI by inject()

    //endregion

    //region Live data

    val predictionsLiveData: LiveData<ArrayList<Prediction>> = MutableLiveData()
    val placeDetailsLiveData: LiveData<PlaceDetails> = MutableLiveData()
    val reverseGeocodingResultsLiveData: LiveData<ReverseGeocodingResults> = MutableLiveData()

    //endregion

    //region Calls

    fun getPredictions(expression: String) {
        // Each call launches its own coroutine, so overlapping calls may post their results in
        // completion order rather than request order.
        launch {
            val response = handleCallSuspending {
                api.getPredictions(input = expression, key = androidKey)
            }

            // postValue can be called from any thread, unlike setValue, so the coroutine's thread
            // does not matter.
            when (response) {
                is Response.Success -> (predictionsLiveData as MutableLiveData).postValue(response.data.predictions)
                // A network error leaves the LiveData at its previous value, so observers learn of
                // the error only through the bus event.
                Response.NetworkError -> bus.post(NetworkErrorEvent())
                is Response.Failure ->
                    TODO("${response.code} ${response.message}")
                // It is only to show the error appropriately.
            }
        }
    }

    fun getLocationResult(placeId: String) {
        launch {
            val response = handleCallSuspending {
                api.getPlaceDetails(placeId = placeId, key = androidKey)
            }

            when (response) {
                is Response.Success -> (placeDetailsLiveData as MutableLiveData).postValue(response.data)
                Response.NetworkError -> bus.post(NetworkErrorEvent())
                is Response.Failure ->
                    TODO("${response.code} ${response.message}")
                // It is only to show the error appropriately.
            }
        }
    }

    fun getAddressByLocation(location: Location) {
        launch {
            // Coordinates are joined as latitude then longitude, e.g. 47.5 and 19.04 become
            // "47.5,19.04".
            val response = handleCallSuspending {
                api.getAddressByLatLng(
                    key = androidKey,
                    commaSeparatedLatLngString = "${location.latitude},${location.longitude}"
                )
            }

            when (response) {
                is Response.Success -> (reverseGeocodingResultsLiveData as MutableLiveData).postValue(response.data)
                Response.NetworkError -> bus.post(NetworkErrorEvent())
                is Response.Failure ->
                    TODO("${response.code} ${response.message}")
                // It is only to show the error appropriately.
            }
        }
    }

    //endregion
}
