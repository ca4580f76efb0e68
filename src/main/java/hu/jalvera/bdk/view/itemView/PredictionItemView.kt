/*
 * A text row for one address suggestion, padded 8 dp above and below only; bind shows the model's
 * description.
 */
package hu.jalvera.bdk.view.itemView

import android.content.Context
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import hu.jalvera.bdk.extension.dpToPixel
import hu.jalvera.bdk.itemmodel.PredictionItemModel

/**
 * One address suggestion of the location search.
 */
class PredictionItemView(context: Context) : AppCompatTextView(context) {

    init {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // There is no side padding, so the text starts at the list's own left and right edges.
        setPadding(0, dpToPixel(8f).toInt(), 0, dpToPixel(8f).toInt())
        textSize = 16f
    }

    fun bind(itemModel: PredictionItemModel) {
        text = itemModel.description
    }
}
