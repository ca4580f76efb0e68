/*
 * A full-width row inflated from item_theme; bind copies its title and its selection from a
 * ThemeItemModel.
 */
package hu.jalvera.bdk.view.itemView

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.inflate
import hu.jalvera.bdk.itemmodel.ThemeItemModel

/**
 * A theme with its box, ticked while the view is selected.
 */
class ThemeItemView(context: Context) : FrameLayout(context) {

    init {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        inflate(R.layout.item_theme)
    }

    fun bind(itemModel: ThemeItemModel) {
        findViewById<TextView>(R.id.themeTitle).text = itemModel.title
        // The tick follows the view's selected state rather than a checkbox value, and FrameLayout
        // passes that state on to its children.
        isSelected = itemModel.isSelected
    }
}
