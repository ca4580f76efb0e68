package hu.jalvera.bdk.repository.model.enumeration

import com.google.gson.annotations.SerializedName

/**
 * News categories the user can follow; value is the string the server sends and stores.
 */
enum class ThemeCategory(val value: String) {
    /**
     * Gson reads and writes value. Room stores name instead, through AndroidTypeConverters.
     */
    @SerializedName("kozbeszerzes") PUBLIC_PROCUREMENT("kozbeszerzes"),
    @SerializedName("utfelujitas") ROAD_RENOVATION("utfelujitas"),
    @SerializedName("forgalom") TRAFFIC("forgalom"),
    @SerializedName("kozlekedesbiztonsag") ROAD_SAFETY("kozlekedesbiztonsag")
}
