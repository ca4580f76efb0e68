/*
 * Holds one theme from the server; Gson fills title from the JSON field text, and Parcelize lets
 * it travel in Android bundles.
 */
package hu.jalvera.bdk.repository.model.themes

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import hu.jalvera.bdk.repository.model.enumeration.ThemeCategory
import kotlinx.parcelize.Parcelize

@Parcelize
data class Theme(
    val url: String,
    @SerializedName("text") val title: String,
    val category: ThemeCategory
) : Parcelable
