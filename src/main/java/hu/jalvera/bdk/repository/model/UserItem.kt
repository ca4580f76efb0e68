package hu.jalvera.bdk.repository.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import hu.jalvera.bdk.repository.model.enumeration.ThemeCategory

/**
 * The logged in user; rss holds the theme categories whose feeds the user follows.
 */
@Entity
data class UserItem(@PrimaryKey val id: Int,
                    @SerializedName("full_name") val fullName: String?,
                    val email: String,
                    @SerializedName("profile_image_url") val profileImageUrl: String?,
                    val rss: ArrayList<ThemeCategory>?)
