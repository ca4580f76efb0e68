package hu.jalvera.bdk.repository.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * The report being put together on the report screens; it is sent as is, or stored as the one
 * row of its table until the network is back.
 */
@Entity
data class ReportUploadData(
    @PrimaryKey var id: Int = 0,
    @SerializedName("event_type_id") var eventTypeId: Int? = null,
    @SerializedName("event_description") var eventDescription: String? = null,
    @SerializedName("event_timestamp") var eventTimestamp: Long? = null,
    @SerializedName("address_place") var place: String? = null,
    @SerializedName("address_zipcode") var zipCode: String? = null,
    @SerializedName("address_street") var street: String? = null,
    @SerializedName("address_house_number") var houseNumber: String? = null,
    @SerializedName("address_gps_x") var gpsX: Double? = null,
    @SerializedName("address_gps_y") var gpsY: Double? = null
)
