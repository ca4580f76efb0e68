/*
 * Builds a full-width news row from item_actuality. bind fills its picture and three text fields
 * from an ActualityItemModel.
 */
package hu.jalvera.bdk.view.itemView

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.dpToPixel
import hu.jalvera.bdk.extension.inflate
import hu.jalvera.bdk.itemmodel.ActualityItemModel

/**
 * A news item of the actualities list: picture, date, title and summary.
 */
class ActualityItemView(context: Context) : LinearLayout(context) {

    init {
        // The row is created in code rather than inflated into a parent, so it gets RecyclerView
        // layout parameters here.
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = dpToPixel(12f).toInt()
        setPadding(padding, padding, padding, padding)
        // The 12 dp padding belongs to this row itself and surrounds the content inflated into it.
        inflate(R.layout.item_actuality)
    }

    fun bind(itemModel: ActualityItemModel) {
        // SimpleDraweeView loads the picture from the URL by itself. All four fields are set on
        // every bind, so a recycled row keeps nothing from the item it showed before.
        findViewById<SimpleDraweeView>(R.id.actualityImage).setImageURI(itemModel.imageUrl)
        findViewById<TextView>(R.id.actualityDate).text = itemModel.date
        findViewById<TextView>(R.id.actualityTitle).text = itemModel.title
        findViewById<TextView>(R.id.actualityDescription).text = itemModel.description
    }
}
