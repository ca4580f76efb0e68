/*
 * Gives every list item a bottom gap whose size in dp is chosen for each decoration instance.
 */
package hu.jalvera.bdk.view.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import hu.jalvera.bdk.extension.dpToPixel

/**
 * Leaves [space] dp below every item.
 */
class VerticalSpaceItemDecoration(private val space: Float) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The dp value is turned into pixels and truncated by toInt, so a fraction of a pixel is
        // dropped.
        outRect.bottom = view.dpToPixel(space).toInt()
    }
}
