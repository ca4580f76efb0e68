/*
 * Wraps a list of RSS items and parcels it by delegating to each item's own writeToParcel and
 * CREATOR, so the two classes must agree on the item layout.
 */
package hu.jalvera.bdk.repository.model.themes

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

data class RssFeed(
    val items: ArrayList<RssFeedItem>
) : Parcelable {

    // Items are stored as a count followed by each item's parcel data, without null markers
    constructor(src: Parcel) : this(
        src.readInt().let { count ->
            ArrayList<RssFeedItem>(count).apply {
                repeat(count) { add(RssFeedItem.CREATOR.createFromParcel(src)) }
            }
        }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // An empty list writes only the count 0, which the constructor reads back as an empty
        // ArrayList.
        writeInt(items.size)
        for (item in items) {
            item.writeToParcel(this, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RssFeed> {
        override fun createFromParcel(source: Parcel) = RssFeed(source)
        override fun newArray(size: Int) = arrayOfNulls<RssFeed>(size)
    }
}
