/*
 * Picks the first screen of the app. SplashViewModel is obtained in onCreate. Once the view
 * exists, the fragment observes whether a user is logged in and navigates to home or to
 * authentication.
 */
package hu.jalvera.bdk.view.fragments.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.SplashViewModel

/**
 * Start screen: a stored user goes on to home, anyone else to authentication.
 */
class SplashFragment : BaseFragment() {

    private lateinit var viewModel: SplashViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fragment-scoped, so the view model and its LiveData outlive a configuration change of
        // this screen.
        viewModel = ViewModelProvider(this)[SplashViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflateFragment(R.layout.fragment_splash)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is tied to the view's lifecycle, so it is removed when the view is
        // destroyed; every emitted value triggers one navigate call, true going to home and false
        // to authentication.
        viewModel.isUserLoggedInLiveData().observe(viewLifecycleOwner, Observer { isUserLoggedIn ->
            navController.navigate(
                if (isUserLoggedIn) R.id.action_splashFragment_to_homeFragment
                else R.id.action_splashFragment_to_authenticationFragment
            )
        })
    }
}
