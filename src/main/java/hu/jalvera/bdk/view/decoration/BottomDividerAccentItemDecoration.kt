/*
 * getItemOffsets and onDraw must agree: the first leaves a 2 dp gap under each item, and the
 * second fills exactly that gap with a bar.
 */
package hu.jalvera.bdk.view.decoration

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.dpToPixel
import hu.jalvera.bdk.extension.getColor

/**
 * Draws a 2 dp line in the accent colour below every item.
 */
class BottomDividerAccentItemDecoration : RecyclerView.ItemDecoration() {

    private val paint = Paint()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = view.dpToPixel(2f).toInt()
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // The colour is read again on every draw, so the one Paint kept in the field always uses
        // the current accent colour.
        paint.color = parent.getColor(R.color.colorAccent)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The bar starts at the child's bottom edge, where the offset gap begins, and spans
            // the parent's width minus its left and right padding.
            val top = child.bottom.toFloat()
            canvas.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(),
                top + parent.dpToPixel(2f), paint)
        }
    }
}
