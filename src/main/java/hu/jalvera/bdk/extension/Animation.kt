/*
 * Each function attaches a listener that forwards one animation event to a lambda and returns the
 * animation for chaining.
 */
package hu.jalvera.bdk.extension

import android.view.animation.Animation

/**
 * setAnimationListener holds a single listener, so calling onStart, onRepeat or onEnd again on the
 * same animation replaces the earlier one; chaining onStart then onEnd leaves only the end
 * callback.
 */
fun Animation.onStart(callback: (Animation?) -> Unit) = apply {
    this.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
            callback.invoke(animation)
        }

        override fun onAnimationEnd(animation: Animation?) {}

        override fun onAnimationRepeat(animation: Animation?) {}
    })
}

fun Animation.onRepeat(callback: (Animation?) -> Unit) = apply {
    this.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {}

        // Runs only when the animation actually repeats, as set by its repeat count.
        override fun onAnimationRepeat(animation: Animation?) {
            callback.invoke(animation)
        }
    })
}

fun Animation.onEnd(callback: (Animation?) -> Unit) = apply {
    this.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {
            callback.invoke(animation)
        }

        override fun onAnimationRepeat(animation: Animation?) {}
    })
}
