/*
 * Base activity whose subclasses get Otto bus events only between onResume and onPause, where it
 * registers and unregisters them, and whose top content view hides the soft keyboard when tapped.
 */
package hu.jalvera.bdk.view.activities

import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.squareup.otto.Bus
import hu.jalvera.bdk.extension.getInputMethodManager
import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class BaseFragmentActivity : AppCompatActivity(), KoinComponent {
    private val bus: Bus by inject()

    override fun onResume() {
        super.onResume()
        val imm = this.getInputMethodManager()
        val root = findViewById<ViewGroup>(android.R.id.content)
        // The layout's outermost view must be a ViewGroup, or this cast throws.
        val view: ViewGroup = root.getChildAt(0) as ViewGroup
        view.setOnClickListener {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        bus.register(this)
    }

    override fun onPause() {
        super.onPause()
        bus.unregister(this)
    }
}
