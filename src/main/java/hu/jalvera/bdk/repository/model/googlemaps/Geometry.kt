/*
 * Wraps the Location of a geocoding result and hands its whole parcelling over to that Location.
 */
package hu.jalvera.bdk.repository.model.googlemaps

import android.os.Parcel
import android.os.Parcelable

data class Geometry(val location: Location) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only Location's two doubles are written, with no header of its own, so createFromParcel
        // reads them back through Location.createFromParcel.
        location.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Geometry> {
        override fun createFromParcel(parcel: Parcel): Geometry {
            return Geometry(Location.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<Geometry?> {
            return arrayOfNulls(size)
        }
    }
}
