/*
 * A plain text row styled in init with 12 dp padding and 18-size primary-coloured text; bind puts
 * in the menu title.
 */
package hu.jalvera.bdk.view.itemView

import android.content.Context
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.dpToPixel
import hu.jalvera.bdk.extension.getColor
import hu.jalvera.bdk.itemmodel.MenuItemModel

/**
 * One row of the drawer menu.
 */
class MenuItemView(context: Context) : AppCompatTextView(context) {

    init {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = dpToPixel(12f).toInt()
        setPadding(padding, padding, padding, padding)
        // Setting textSize from Kotlin uses sp units, so the size follows the user's font scale.
        textSize = 18f
        setTextColor(getColor(R.color.colorPrimary))
    }

    fun bind(itemModel: MenuItemModel) {
        text = itemModel.title
    }
}
