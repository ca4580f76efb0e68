/*
 * Sets up the home screen in three steps. The view model is obtained in onCreate, the layout is
 * inflated into the given container, and the user data is requested once the view exists.
 */
package hu.jalvera.bdk.view.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.HomeViewModel

/**
 * Home screen after login; it loads the user, whose stored copy unlocks the drawer.
 */
class HomeFragment : BaseFragment() {

    private lateinit var viewModel: HomeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same HomeViewModel instance is kept across configuration
        // changes until the fragment is finally destroyed.
        viewModel = ViewModelProvider(this)[HomeViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null container the safe call returns null, so no view is created.
        return container?.inflateFragment(R.layout.fragment_home)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs on every view creation, including a return from the back stack, so the user is
        // loaded again each time.
        viewModel.getUserData()
    }
}
