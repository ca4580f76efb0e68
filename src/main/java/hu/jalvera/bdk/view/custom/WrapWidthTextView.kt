package hu.jalvera.bdk.view.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.ceil

/**
 * A TextView whose width shrinks to its longest line when the text wraps, instead of keeping the
 * full width it was offered.
 */
class WrapWidthTextView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defaultStyle: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attributeSet, defaultStyle) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val textLayout = layout ?: return
        if (textLayout.lineCount > 1) {
            val widestLine = (0 until textLayout.lineCount).maxOf { textLayout.getLineWidth(it) }
            // Line widths cover the text only, so the padding is added back. ceil keeps the last
            // glyph from being clipped.
            val width = ceil(widestLine).toInt() + compoundPaddingLeft + compoundPaddingRight
            // This only ever narrows the measured width, never widens it.
            if (width < measuredWidth) setMeasuredDimension(width, measuredHeight)
        }
    }
}
