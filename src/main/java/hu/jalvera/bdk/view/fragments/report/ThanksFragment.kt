/*
 * Shows a thank-you screen with two image buttons, one to start a new report and one to open the
 * actualities screen, both navigating through navController actions.
 */
package hu.jalvera.bdk.view.fragments.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.view.fragments.BaseFragment
import kotlinx.android.synthetic.main.fragment_thanks.view.*

class ThanksFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflateFragment(R.layout.fragment_thanks)
    }

    override fun onResume() {
        super.onResume()
        // Listeners are set in onResume rather than onCreateView, so they are reapplied each time
        // the screen returns to the foreground.
        view?.imageViewNewReport?.setOnClickListener { navController.navigate(R.id.action_thanksFragment_to_typeSelectorFragment) }
        view?.imageViewActualities?.setOnClickListener { navController.navigate(R.id.action_thanksFragment_to_actualitiesFragment) }
    }
}
