/*
 * Shows a header inflated from view_header, with a title and a subtext read from XML attributes.
 * Each property setter pushes its value straight into its label, so assigning in code and
 * inflating from XML take the same path.
 */
package hu.jalvera.bdk.view.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.inflate
import hu.jalvera.bdk.extension.visibleOrGone

class HeaderView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defaultStyle: Int = 0
) : RelativeLayout(context, attributeSet, defaultStyle) {
    var headerText: String? = null
        set(value) {
            field = value
            // The label is looked up again on every assignment, and the safe call skips the update
            // when the layout has no such view.
            findViewById<WrapWidthTextView>(R.id.textLabel)?.text = headerText
        }
    var headerSubtext: String? = null
        set(value) {
            field = value
            findViewById<WrapWidthTextView>(R.id.subtextLabel)?.text = headerSubtext
            findViewById<WrapWidthTextView>(R.id.subtextLabel)?.visibleOrGone(headerSubtext != null)
        }
    init {
        inflate(R.layout.view_header)
        context.theme.obtainStyledAttributes(
            attributeSet,
            R.styleable.HeaderView,
            defaultStyle, 0
        ).apply {
            // getString yields null for an attribute missing from the XML, so a header without
            // headerSubtext ends with a null subtext and visibleOrGone receives false.
            headerText = getString(R.styleable.HeaderView_headerText)
            headerSubtext = getString(R.styleable.HeaderView_headerSubtext)
            recycle()
        }
    }
}
