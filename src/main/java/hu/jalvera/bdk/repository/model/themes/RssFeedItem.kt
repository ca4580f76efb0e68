/*
 * Holds one feed entry, with Gson mapping JSON keys such as url and summary onto link and
 * description. Its six strings are parcelled in declaration order.
 */
package hu.jalvera.bdk.repository.model.themes

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class RssFeedItem(
    @SerializedName("title") val title: String,
    @SerializedName("url") val link: String,
    @SerializedName("image") val image: String,
    @SerializedName("summary") val description: String,
    @SerializedName("content_text") val content: String,
    @SerializedName("date_published") val date: String
) : Parcelable {

    /**
     * Every field is non-null, so each readString result is asserted with !!. A parcel that holds
     * a null string, or one written in a different order, throws a NullPointerException here.
     */
    constructor(src: Parcel) : this(
        src.readString()!!,
        src.readString()!!,
        src.readString()!!,
        src.readString()!!,
        src.readString()!!,
        src.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(title)
        writeString(link)
        writeString(image)
        writeString(description)
        writeString(content)
        writeString(date)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RssFeedItem> {
        override fun createFromParcel(source: Parcel) = RssFeedItem(source)
        override fun newArray(size: Int) = arrayOfNulls<RssFeedItem>(size)
    }
}
