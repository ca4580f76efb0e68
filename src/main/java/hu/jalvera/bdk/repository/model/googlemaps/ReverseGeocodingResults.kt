/*
 * Holds a reverse-geocoding response: the top-level plus code, a list of Result entries and a
 * status string. Gson parses it, and it can be sent as a Parcelable. Parceling writes the plus
 * code, then the result count with each Result, then the status, and createFromParcel reads them
 * in that same order.
 */
package hu.jalvera.bdk.repository.model.googlemaps

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ReverseGeocodingResults(@SerializedName("plus_code") val plusCode: PlusCode,
                                   val results: ArrayList<Result>,
                                   val status: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        plusCode.writeToParcel(parcel, flags)
        // With three results the parcel holds 3 and then three Result blocks, and the reader loops
        // exactly that many times.
        parcel.writeInt(this.results.size)
        for (result in this.results)
            result.writeToParcel(parcel, flags)
        parcel.writeString(this.status)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReverseGeocodingResults> {
        override fun createFromParcel(parcel: Parcel): ReverseGeocodingResults {
            val plusCode: PlusCode = PlusCode.createFromParcel(parcel)
            val resultsSize: Int = parcel.readInt()
            val results: ArrayList<Result> = ArrayList(resultsSize)
            for (i in 0 until resultsSize)
                results.add(Result.createFromParcel(parcel))
            // The status is read last, after every Result has taken its own data, so a wrong count
            // would shift which string lands here.
            val status: String = parcel.readString()!!
            return ReverseGeocodingResults(plusCode, results, status)
        }

        override fun newArray(size: Int): Array<ReverseGeocodingResults?> {
            return arrayOfNulls(size)
        }
    }
}
