/*
 * Holds a latitude and longitude pair, offers it under longer property names as well, and is
 * parcelled as two doubles that Geometry reuses for its own parcelling.
 */
package hu.jalvera.bdk.repository.model.googlemaps

import android.os.Parcel
import android.os.Parcelable

/**
 * A point as the geocoding answers give it ("lat", "lng").
 */
data class Location(val lat: Double,
                    val lng: Double) : Parcelable {

    /**
     * latitude and longitude are read-only aliases that return the stored lat and lng and hold no
     * state of their own.
     */
    val latitude: Double
        get() = lat

    val longitude: Double
        get() = lng

    /**
     * Latitude is written before longitude, and createFromParcel reads them in the same order;
     * swapping one side would swap the coordinates.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(this.lat)
        parcel.writeDouble(this.lng)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Location> {
        override fun createFromParcel(parcel: Parcel): Location {
            val lat: Double = parcel.readDouble()
            val lng: Double = parcel.readDouble()
            return Location(lat, lng)
        }

        override fun newArray(size: Int): Array<Location?> {
            return arrayOfNulls(size)
        }
    }
}
