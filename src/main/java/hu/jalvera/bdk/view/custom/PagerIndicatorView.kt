/*
 * Builds a row of IndicatorDot views inside constraintLayoutIndicatorRoot and marks progress
 * across them. attach creates the dots, renumbers every dot from 1 and rebuilds a horizontal
 * constraint chain over all dots held so far. Assigning active then restyles each dot by its
 * position. No dots exist while the init block runs, so the XML active value is only stored, and
 * dots take their styles when active is assigned after attach.
 */
package hu.jalvera.bdk.view.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.CHAIN_SPREAD_INSIDE
import androidx.constraintlayout.widget.ConstraintSet.LEFT
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.RIGHT
import androidx.constraintlayout.widget.ConstraintSet.TOP
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.inflate

class PagerIndicatorView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defaultStyle: Int = 0
) : RelativeLayout(context, attributeSet, defaultStyle) {
    var active: Int = 0
        set(value) {
            field = value
            // Each dot's position decides its look. With four dots and active = 2, dots 0 and 1
            // become CHECKED, dot 2 SELECTED and dot 3 UNCHECKED. An active at or past the last
            // index marks every dot CHECKED.
            for (dot in indicatorDots) {
                if (indicatorDots.indexOf(dot) == active) {
                    dot.state = IndicatorDot.SELECTED
                } else if (indicatorDots.indexOf(dot) in 0 until active) {
                    dot.state = IndicatorDot.CHECKED
                } else if (indicatorDots.indexOf(dot) in (active + 1) until indicatorDots.size) {
                    dot.state = IndicatorDot.UNCHECKED
                }
            }
        }
    /**
     * Holds every dot added by all attach calls, in insertion order. A dot's list position is its
     * displayed number minus one and is the index compared with active.
     */
    private val indicatorDots = ArrayList<IndicatorDot>()

    init {
        inflate(R.layout.view_pager_indicator)
        context.theme.obtainStyledAttributes(
            attributeSet, R.styleable.PagerIndicatorView,
            0, 0
        ).apply {
            active = getInt(R.styleable.PagerIndicatorView_active, 0)

            recycle()
        }
    }

    fun attach(numberOfDots: Int, callback: (Int) -> Unit) {
        for (i in 0 until numberOfDots) {
            val dot = IndicatorDot(context)
            // Each dot needs a nonzero id for ConstraintSet, and it must not clash with other ids
            // in the root layout, nor with the dots of an earlier call.
            dot.id = indicatorDots.size + 100
            // The callback receives i, the index within this call. After an earlier call with
            // three dots, a second call's dots report 0 and 1 though they sit at positions 3 and
            // 4.
            dot.setOnClickListener { callback.invoke(i) }
            indicatorDots.add(dot)
            findViewById<ConstraintLayout>(R.id.constraintLayoutIndicatorRoot)?.addView(dot)
        }
        val set = ConstraintSet()
        // Cloning copies the constraints the root layout already has, so the new connections are
        // layered over them until applyTo writes everything back.
        set.clone(findViewById<ConstraintLayout>(R.id.constraintLayoutIndicatorRoot))
        indicatorDots.forEachIndexed { index, indicatorDot ->
            indicatorDot.setNumber(index + 1)
            set.connect(indicatorDots[index].id, TOP, PARENT_ID, TOP, 0)
            set.connect(indicatorDots[index].id, BOTTOM, PARENT_ID, BOTTOM, 0)
            if (index == 0) {
                set.connect(indicatorDots[index].id, LEFT, PARENT_ID, LEFT, 0)
                // A single dot is the last one too, so it ends at the parent.
                if (indicatorDots.size == 1) set.connect(indicatorDots[index].id, RIGHT, PARENT_ID, RIGHT, 0)
                else set.connect(indicatorDots[index].id, RIGHT, indicatorDots[1].id, LEFT, 0)
            } else if (index in 1..(indicatorDots.size - 2)) {
                // Middle dots link to both neighbours. With three dots only index 1 lands here;
                // with two dots the range 1..0 is empty, so index 1 is handled as the last dot.
                set.connect(indicatorDots[index].id, LEFT, indicatorDots[index - 1].id, RIGHT, 0)
                set.connect(indicatorDots[index].id, RIGHT, indicatorDots[index + 1].id, LEFT, 0)
            } else if (index == indicatorDots.size - 1) {
                set.connect(indicatorDots[index].id, LEFT, indicatorDots[index - 1].id, RIGHT, 0)
                set.connect(indicatorDots[index].id, RIGHT, PARENT_ID, RIGHT, 0)
            }
            // The chain is rebuilt on every iteration. The last build covers all dots with zero
            // weights and inside spreading; a chain needs two dots at least.
            if (indicatorDots.size > 1) set.createHorizontalChain(
                findViewById<ConstraintLayout>(R.id.constraintLayoutIndicatorRoot).id, LEFT,
                findViewById<ConstraintLayout>(R.id.constraintLayoutIndicatorRoot).id, RIGHT, indicatorDots.map {
                    it.id
                }.toIntArray(), indicatorDots.map { 0f }.toFloatArray(), CHAIN_SPREAD_INSIDE
            )
        }
        set.applyTo(findViewById(R.id.constraintLayoutIndicatorRoot))
    }
}
