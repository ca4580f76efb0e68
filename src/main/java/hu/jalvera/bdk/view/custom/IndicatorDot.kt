/*
 * Draws one numbered page dot in three looks, one for each state constant in the companion, and
 * each look pairs a background drawable with a text colour on the inflated textViewPageNumber
 * label. The state setter restyles the label. The init block only records the XML state and
 * number, and the visible label text comes from setNumber.
 */
package hu.jalvera.bdk.view.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.getColor
import hu.jalvera.bdk.extension.getDrawable
import hu.jalvera.bdk.extension.inflate

class IndicatorDot @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defaultStyle: Int = 0
) : RelativeLayout(context, attributeSet, defaultStyle) {
    // Backing value, so the initial state can be set without restyling the dot
    private var currentState: Int = UNCHECKED
    var state: Int
        get() = currentState
        set(value) {
            // A value other than the three constants matches no branch, so the dot keeps its old
            // state and look; for example, state = 5 changes nothing.
            when (value) {
                SELECTED -> {
                    currentState = SELECTED
                    findViewById<TextView>(R.id.textViewPageNumber).background =
                        getDrawable(R.drawable.background_dot_active)
                    findViewById<TextView>(R.id.textViewPageNumber)
                        .setTextColor(getColor(R.color.colorWhite))
                }

                UNCHECKED -> {
                    currentState = UNCHECKED
                    findViewById<TextView>(R.id.textViewPageNumber).background =
                        getDrawable(R.drawable.background_dot_unchecked)
                    findViewById<TextView>(R.id.textViewPageNumber)
                        .setTextColor(getColor(R.color.colorWhite))
                }

                CHECKED -> {
                    currentState = CHECKED
                    findViewById<TextView>(R.id.textViewPageNumber).background =
                        getDrawable(R.drawable.background_dot_checked)
                    // Only the checked look uses the accent colour for its text, while selected
                    // and unchecked both use white.
                    findViewById<TextView>(R.id.textViewPageNumber)
                        .setTextColor(getColor(R.color.colorAccent))
                }
            }
        }
    private var number: Number = 0

    init {
        inflate(R.layout.view_indicator_dot)
        context.theme.obtainStyledAttributes(
            attributeSet,
            R.styleable.IndicatorDot,
            0, 0
        ).apply {
            // getInt falls back to UNCHECKED when the XML sets no state, so an unconfigured dot
            // records the unchecked state.
            currentState = getInt(R.styleable.IndicatorDot_state, UNCHECKED)
            number = getInt(R.styleable.IndicatorDot_number, 0)

            recycle()
        }
    }

    fun setNumber(number: Number) {
        this.number = number
        // The label shows the number followed by a period, so setNumber(3) displays "3.".
        findViewById<TextView>(R.id.textViewPageNumber).text = "${number}."
    }

    companion object {
        const val SELECTED = 0
        const val UNCHECKED = 1
        const val CHECKED = 2
    }
}
