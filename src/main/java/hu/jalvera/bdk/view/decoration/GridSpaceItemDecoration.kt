package hu.jalvera.bdk.view.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import hu.jalvera.bdk.extension.dpToPixel

/**
 * Leaves an 8 dp gap on every side of each grid cell.
 */
class GridSpaceItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val space = view.dpToPixel(8f).toInt()
        // Neighbouring cells each add their own 8 dp, so inner gaps are 16 dp against 8 dp at the
        // edges.
        outRect.set(space, space, space, space)
    }
}
