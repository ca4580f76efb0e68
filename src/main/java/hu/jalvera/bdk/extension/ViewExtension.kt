/*
 * View helpers for visibility, enabled state, inflation, listener wiring and resource lookups. The
 * visibility and enabled helpers take a nullable receiver and do nothing on null. The listener
 * helpers wrap the platform interfaces so callers pass one lambda for the single event they need.
 */
package hu.jalvera.bdk.extension

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager

fun View?.visible() {
    this?.run { visibility = View.VISIBLE }
}

/**
 * INVISIBLE hides the view but keeps its layout space; gone() frees that space too.
 */
fun View?.invisible() {
    this?.run { visibility = View.INVISIBLE }
}

fun View?.gone() {
    this?.run { visibility = View.GONE }
}

fun View?.visibleOrGone(condition: Boolean) {
    this?.run { visibility = if (condition) View.VISIBLE else View.GONE }
}

fun View?.enable() {
    this?.run { isEnabled = true }
}

fun View?.disable() {
    this?.run { isEnabled = false }
}

/**
 * Attaches the inflated layout to this group by default and returns nothing; use inflateFragment
 * when the view itself is needed.
 */
fun ViewGroup?.inflate(@LayoutRes layout: Int, root: ViewGroup? = this, attachToRoot: Boolean = true) {
    LayoutInflater.from(this?.context).inflate(layout, root, attachToRoot)
}

/**
 * Defaults to not attaching: root only supplies layout params, and the caller adds the returned
 * view, as onCreateView expects.
 */
fun ViewGroup?.inflateFragment(@LayoutRes layout: Int, root: ViewGroup? = this, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(this?.context).inflate(layout, root, attachToRoot)
}

fun ViewPager.onPageSelected(onPageSelectedListener: (Int) -> Unit) {
    // addOnPageChangeListener adds rather than replaces, so each call stacks another callback.
    this.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(currentPosition: Int) {
            onPageSelectedListener.invoke(currentPosition)
        }
    })
}

fun View.getColor(@ColorRes colorResourceId: Int): Int {
    return ResourcesCompat.getColor(resources, colorResourceId, null)
}

fun View.getDrawable(@DrawableRes drawableResourceId: Int): Drawable? {
    return ResourcesCompat.getDrawable(resources, drawableResourceId, null)
}

/**
 * Fires on every edit with the full current text as a String, or null when the sequence is null.
 */
fun EditText.onTextChanged(callback: (String?) -> Unit) =
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            callback.invoke(s?.toString())
        }

        override fun afterTextChanged(s: Editable?) {}
    })

fun EditText.afterTextChanged(callback: (String?) -> Unit) =
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            callback.invoke(s?.toString())
        }
    })

fun EditText?.onActionDone(callback: () -> Unit) {
    this?.run {
        // Returns true, consuming the event, only for Done; other actions fall through to default
        // handling. This listener replaces any set earlier.
        setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                callback.invoke()
                true
            } else false
        }
    }
}

/**
 * Multiplies by the screen density: 16dp at density 2.0 gives 32.0 pixels.
 */
fun View.dpToPixel(dp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
}
