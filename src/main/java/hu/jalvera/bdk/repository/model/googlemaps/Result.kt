/*
 * Models one geocoding result and lets Android pass it between components as a Parcelable; Gson
 * fills it from JSON through the SerializedName keys. writeToParcel writes each nested object
 * through its own writeToParcel and puts each list's size before its items.
 * CREATOR.createFromParcel reads the fields back in exactly that order, so any change to one side
 * must be made on the other as well.
 */
package hu.jalvera.bdk.repository.model.googlemaps

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import hu.jalvera.bdk.repository.model.enumeration.AddressComponentType

data class Result(@SerializedName("address_components") val addressComponents: ArrayList<AddressComponent>,
                  @SerializedName("formatted_address") val formattedAddress: String,
                  val geometry: Geometry,
                  @SerializedName("place_id") val placeId: String,
                  @SerializedName("plus_code") val plusCode: PlusCode,
                  val types: ArrayList<AddressComponentType>) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The size comes first so the reader knows how many AddressComponent blocks follow; two
        // components are written as 2 and then each component's fields.
        parcel.writeInt(this.addressComponents.size)
        for (addressComponent in this.addressComponents)
            addressComponent.writeToParcel(parcel, flags)
        parcel.writeString(this.formattedAddress)
        geometry.writeToParcel(parcel, flags)
        parcel.writeString(this.placeId)
        plusCode.writeToParcel(parcel, flags)
        parcel.writeInt(this.types.size)
        for (type in this.types)
            // Types are stored by enum constant name, not by ordinal, so reordering
            // AddressComponentType keeps the format but renaming a constant does not.
            parcel.writeString(type.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Result> {
        override fun createFromParcel(parcel: Parcel): Result {
            val addressComponentsSize: Int = parcel.readInt()
            // The list is given the read count as its capacity; a negative count makes the
            // ArrayList constructor throw.
            val addressComponents: ArrayList<AddressComponent> = ArrayList(addressComponentsSize)
            for (i in 0 until addressComponentsSize)
                addressComponents.add(AddressComponent.createFromParcel(parcel))
            val formattedAddress: String = parcel.readString()!!
            val geometry: Geometry = Geometry.createFromParcel(parcel)
            val placeId: String = parcel.readString()!!
            val plusCode: PlusCode = PlusCode.createFromParcel(parcel)
            val typesSize: Int = parcel.readInt()
            val types: ArrayList<AddressComponentType> = ArrayList(typesSize)
            for (i in 0 until typesSize)
                // valueOf throws IllegalArgumentException when the stored name matches no
                // AddressComponentType constant.
                types.add(AddressComponentType.valueOf(parcel.readString()!!))
            return Result(addressComponents, formattedAddress, geometry, placeId, plusCode, types)
        }

        override fun newArray(size: Int): Array<Result?> {
            return arrayOfNulls(size)
        }
    }
}
