/*
 * Builds a vertical tile from item_event_type. bind sets its picture and label from resource ids
 * and copies the model's selection to the view.
 */
package hu.jalvera.bdk.view.itemView

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.dpToPixel
import hu.jalvera.bdk.extension.inflate
import hu.jalvera.bdk.itemmodel.EventTypeItemModel

/**
 * An event type's picture and name; the selected one gets a highlighted background.
 */
class EventTypeItemView(context: Context) : LinearLayout(context) {

    init {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL
        val padding = dpToPixel(8f).toInt()
        setPadding(padding, padding, padding, padding)
        // This background shows the selected state that bind sets through isSelected.
        setBackgroundResource(R.drawable.bg_item_selectable)
        inflate(R.layout.item_event_type)
    }

    fun bind(itemModel: EventTypeItemModel) {
        findViewById<ImageView>(R.id.eventTypeImage).setImageResource(itemModel.imageId)
        // labelId is a string resource id, so setText(Int) looks up the text; an id that is not a
        // resource throws.
        findViewById<TextView>(R.id.eventTypeLabel).setText(itemModel.labelId)
        // Selection is set on the whole tile, and a ViewGroup passes the selected state down to
        // its children.
        isSelected = itemModel.isSelected
    }
}
