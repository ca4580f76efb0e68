/*
 * Holds one report as a Room entity keyed by id, filled by Gson from the snake_case JSON keys and
 * passed between Android components as a Parcelable. The Parcel constructor and writeToParcel must
 * handle the fields in the same order. Each nullable number is preceded by an int flag, 0 for null
 * and 1 for present. Strings are written directly, since writeString accepts null.
 */
package hu.jalvera.bdk.repository.model.reports

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

@Entity
data class ReportItem(
    @PrimaryKey val id: Int,
    val status: Int?,
    @SerializedName("address_place") val place: String?,
    @SerializedName("address_zipcode") val zipCode: String?,
    @SerializedName("address_gps_x") val gpsX: Double?,
    @SerializedName("address_gps_y") val gpsY: Double?,
    @SerializedName("event_type_id") val eventTypeId: Int?,
    @SerializedName("event_type_name") val eventTypeName: String?,
    @SerializedName("event_description") val eventDescription: String?,
    @SerializedName("event_timestamp") val eventTimestamp: Long?,
    @SerializedName("imageUrl") val imageUrl: String?,
    val date: String?
) : Parcelable {

    /**
     * Reads the fields in declaration order. For each nullable number it first reads the flag, and
     * reads the value only when the flag is nonzero. For example, a status of 3 arrives as the
     * ints 1 then 3, while a null status arrives as the single int 0.
     */
    constructor(src: Parcel) : this(
        src.readInt(),
        if (src.readInt() == 0) null else src.readInt(),
        src.readString(),
        src.readString(),
        if (src.readInt() == 0) null else src.readDouble(),
        if (src.readInt() == 0) null else src.readDouble(),
        if (src.readInt() == 0) null else src.readInt(),
        src.readString(),
        src.readString(),
        if (src.readInt() == 0) null else src.readLong(),
        src.readString(),
        src.readString()
    )

    /**
     * Any change to the field order or to the flag layout here must be mirrored in the Parcel
     * constructor, or later fields will be read from the wrong positions.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        if (status == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(status)
        }
        writeString(place)
        writeString(zipCode)
        if (gpsX == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeDouble(gpsX)
        }
        if (gpsY == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeDouble(gpsY)
        }
        if (eventTypeId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(eventTypeId)
        }
        writeString(eventTypeName)
        writeString(eventDescription)
        if (eventTimestamp == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeLong(eventTimestamp)
        }
        writeString(imageUrl)
        writeString(date)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so the Android framework can find it when it recreates instances from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ReportItem> {
        override fun createFromParcel(source: Parcel) = ReportItem(source)
        override fun newArray(size: Int) = arrayOfNulls<ReportItem>(size)
    }
}
