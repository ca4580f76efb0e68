/*
 * Holds the compound and the global plus code of a geocoding answer, either of which may be null,
 * and writes them to and reads them from a Parcel.
 */
package hu.jalvera.bdk.repository.model.googlemaps

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PlusCode(@SerializedName("compound_code") val compoundCode: String?,
                    @SerializedName("global_code") val globalCode: String?) : Parcelable {

    /**
     * Both are written even when null, because Parcel.writeString accepts null and readString
     * gives null back, so a missing code survives the round trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.compoundCode)
        parcel.writeString(this.globalCode)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlusCode> {
        /**
         * Compound code is read before global code, the same order that writeToParcel uses.
         */
        override fun createFromParcel(parcel: Parcel): PlusCode {
            val compoundCode: String? = parcel.readString()
            val globalCode: String? = parcel.readString()
            return PlusCode(compoundCode, globalCode)
        }

        override fun newArray(size: Int): Array<PlusCode?> {
            return arrayOfNulls(size)
        }
    }
}
