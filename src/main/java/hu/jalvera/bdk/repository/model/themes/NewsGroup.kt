/*
 * Describes a news group, with Gson mapping its id from newsgroup_id. It is parcelled with the
 * same flag scheme as the other models: an int 0 for a null number, or 1 followed by the value.
 */
package hu.jalvera.bdk.repository.model.themes

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class NewsGroup(
    @SerializedName("newsgroup_id") var newsGroupId: Int?,
    var name: String?,
    var url: String?,
    var selected: Int?
) : Parcelable {

    constructor(src: Parcel) : this(
        if (src.readInt() == 0) null else src.readInt(),
        src.readString(),
        src.readString(),
        if (src.readInt() == 0) null else src.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        if (newsGroupId == null) {
            writeInt(0)
        } else {
            writeInt(1)
            // The !! is needed because the property is a var, so Kotlin cannot smart-cast it after
            // the null check.
            writeInt(newsGroupId!!)
        }
        writeString(name)
        writeString(url)
        if (selected == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(selected!!)
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<NewsGroup> {
        override fun createFromParcel(source: Parcel) = NewsGroup(source)
        override fun newArray(size: Int) = arrayOfNulls<NewsGroup>(size)
    }
}
