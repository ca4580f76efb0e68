/*
 * Holds one prediction (a description and a place id) that Gson fills from JSON and Android passes
 * between components as a Parcelable. Both strings are written and read back in the same order.
 */
package hu.jalvera.bdk.repository.model.googlemaps

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Prediction(val description: String,
                      @SerializedName("place_id") val placeId: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.description)
        parcel.writeString(this.placeId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Prediction> {
        override fun createFromParcel(parcel: Parcel): Prediction {
            // The !! throws NullPointerException if the parcel holds null where the description
            // should be.
            val description: String = parcel.readString()!!
            val placeId: String = parcel.readString()!!
            return Prediction(description, placeId)
        }

        override fun newArray(size: Int): Array<Prediction?> {
            return arrayOfNulls(size)
        }
    }
}
