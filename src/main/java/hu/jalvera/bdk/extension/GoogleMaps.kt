/*
 * Converts a location to a Maps LatLng, keeping only latitude and longitude.
 */
package hu.jalvera.bdk.extension

import android.location.Location
import com.google.android.gms.maps.model.LatLng

fun Location.toLatLng() = LatLng(this.latitude, this.longitude)
