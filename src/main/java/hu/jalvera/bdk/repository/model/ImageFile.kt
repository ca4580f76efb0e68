package hu.jalvera.bdk.repository.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The content uri of the image of the report that is stored for sending later.
 */
@Entity
data class ImageFile(@PrimaryKey val imageUri: String)
