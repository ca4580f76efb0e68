package hu.jalvera.bdk.view.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import hu.jalvera.bdk.extension.dpToPixel

/**
 * Leaves a 4 dp gap above and below each address prediction.
 */
class PredictionItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val space = view.dpToPixel(4f).toInt()
        // Adjacent predictions sit 8 dp apart, because each adds 4 dp on its side.
        outRect.top = space
        outRect.bottom = space
    }
}
