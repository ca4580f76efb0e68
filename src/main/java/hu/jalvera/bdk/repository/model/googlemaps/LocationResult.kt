package hu.jalvera.bdk.repository.model.googlemaps

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A picked place: its id, coordinates and formatted address.
 */
@Entity
data class LocationResult(@PrimaryKey val placeId: String,
                          val lat: Double?,
                          val lng: Double?,
                          val address: String?)
