package hu.jalvera.bdk.view.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.otto.Bus
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Base of every screen: gives the navigation controller, analytics, a coroutine scope that ends
 * with the fragment, and, like BaseFragmentActivity, keeps the fragment registered on the bus
 * while it is resumed so that its @Subscribe methods get the events.
 */
abstract class BaseFragment : Fragment(), CoroutineScope, KoinComponent {
    private val bus: Bus by inject()

    protected val firebaseAnalytics: FirebaseAnalytics by inject()

    protected val navController: NavController
        get() = findNavController()

    /**
     * Work launched in this scope is cancelled when the fragment is destroyed.
     */
    override val coroutineContext: CoroutineContext
        get() = lifecycleScope.coroutineContext

    /**
     * Registration lasts only from resume to pause, so events posted while paused never reach this
     * fragment.
     */
    override fun onResume() {
        super.onResume()
        bus.register(this)
    }

    override fun onPause() {
        super.onPause()
        bus.unregister(this)
    }
}
