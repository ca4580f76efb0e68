package hu.jalvera.bdk.repository.model.googlemaps

/**
 * Answer of the place details call.
 */
data class PlaceDetails(val result: Result)
