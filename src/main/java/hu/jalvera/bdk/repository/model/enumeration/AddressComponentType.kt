package hu.jalvera.bdk.repository.model.enumeration

import com.google.gson.annotations.SerializedName

/**
 * Address component and result types of the geocoding answers.
 */
enum class AddressComponentType {
    /**
     * Gson reads a type that is not listed here as a null element of the list.
     */
    @SerializedName("street_address") STREET_ADDRESS,
    @SerializedName("street_number") STREET_NUMBER,
    @SerializedName("route") ROUTE,
    @SerializedName("locality") LOCALITY,
    @SerializedName("postal_code") POSTAL_CODE
}
