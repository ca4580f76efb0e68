/*
 * Calls Google Maps web services by absolute URL, so the base URL is ignored; each call needs the
 * caller's API key and defaults to Hungarian results.
 */
package hu.jalvera.bdk.repository.network.api

import hu.jalvera.bdk.repository.model.googlemaps.PlaceDetails
import hu.jalvera.bdk.repository.model.googlemaps.Predictions
import hu.jalvera.bdk.repository.model.googlemaps.ReverseGeocodingResults
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface PlacesAPI {

    /**
     * The latlng value is one string, latitude first and then longitude, such as "47.5,19.04".
     */
    @GET
    suspend fun getAddressByLatLng(
        @Url url: String = "https://maps.googleapis.com/maps/api/geocode/json",
        @Query(value = "key") key: String,
        @Query(value = "language") language: String = "hu",
        @Query(value = "latlng") commaSeparatedLatLngString: String
    ): ReverseGeocodingResults

    /**
     * Results are limited to country hu and biased to within 30000 metres of the default location
     * point; only key and input must be given.
     */
    @GET
    suspend fun getPredictions(
        @Url url: String = "https://maps.googleapis.com/maps/api/place/autocomplete/json",
        @Query("key") key: String,
        @Query("components") components: String = "country:hu",
        @Query("language") language: String = "hu",
        @Query("location") location: String = "47.497913,19.040236",
        @Query("radius") radius: Int = 30000,
        @Query("input") input: String
    ): Predictions

    /**
     * Fetches details for the id given in placeid, with the same country and language defaults.
     */
    @GET
    suspend fun getPlaceDetails(
        @Url url: String = "https://maps.googleapis.com/maps/api/place/details/json",
        @Query(value = "key") key: String,
        @Query(value = "placeid") placeId: String,
        @Query(value = "components") components: String = "country:hu",
        @Query(value = "language") language: String = "hu"
    ): PlaceDetails
}
