/*
 * Holds one named part of a geocoding address with the types that tag it, made Parcelable by hand.
 * writeToParcel and createFromParcel must agree on the exact order and count of the values they
 * write and read.
 */
package hu.jalvera.bdk.repository.model.googlemaps

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import hu.jalvera.bdk.repository.model.enumeration.AddressComponentType

data class AddressComponent(@SerializedName("long_name") val longName: String,
                            val types: ArrayList<AddressComponentType>) : Parcelable {

    /**
     * Writes the name, then the number of types, then each type's enum name; createFromParcel
     * depends on this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.longName)
        parcel.writeInt(this.types.size)
        for (type in this.types)
            parcel.writeString(type.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AddressComponent> {
        /**
         * The count read first sizes the list and bounds the loop, e.g. 2 followed by "ROUTE" and
         * "LOCALITY" gives two types; valueOf throws on a name that is not an
         * AddressComponentType, and !! throws on a null string.
         */
        override fun createFromParcel(parcel: Parcel): AddressComponent {
            val longName: String = parcel.readString()!!
            val typesSize: Int = parcel.readInt()
            val types: ArrayList<AddressComponentType> = ArrayList(typesSize)
            for (i in 0 until typesSize)
                types.add(AddressComponentType.valueOf(parcel.readString()!!))
            return AddressComponent(longName, types)
        }

        override fun newArray(size: Int): Array<AddressComponent?> {
            return arrayOfNulls(size)
        }
    }
}
