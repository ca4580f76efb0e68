/*
 * Shows the post-registration screen and lets the user continue into the app by logging in with
 * credentials that the view model supplies. onCreate gets the view model and builds the observer,
 * and onViewCreated attaches it to the view lifecycle. The observer wires the next button to start
 * a login and show a progress bar. Results arrive as Otto bus events: success hides the progress
 * bar and navigates home, while invalid authorization or unknown errors hide it and show the
 * event's message.
 */
package hu.jalvera.bdk.view.fragments.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.squareup.otto.Subscribe

import hu.jalvera.bdk.R
import hu.jalvera.bdk.event.authentication.AuthorizationInformationIsMissingOrInvalidEvent
import hu.jalvera.bdk.event.authentication.LoginSucceededEvent
import hu.jalvera.bdk.event.common.UnknownErrorEvent
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.repository.model.LoginData
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.authentication.ThanksForRegistrationViewModel

class ThanksForRegistrationFragment : BaseFragment() {

    private lateinit var viewModel: ThanksForRegistrationViewModel
    private lateinit var autoLoginDataObserver: Observer<LoginData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the view model and its LiveData outlive configuration
        // changes of the view.
        viewModel = ViewModelProvider(this)[ThanksForRegistrationViewModel::class.java]
        initObserver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = container?.inflateFragment(R.layout.fragment_thanks_for_registration)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observe()
    }

    // Once the registration data arrives, the next button logs in with it
    private fun initObserver() {
        // Until a non-null LoginData is emitted, the next button has no click listener, so tapping
        // it does nothing; a later emission replaces the listener with one holding the newer
        // credentials.
        autoLoginDataObserver = Observer {
            it?.let { loginData ->
                view!!.findViewById<TextView>(R.id.nextButton)?.setOnClickListener {
                    view!!.findViewById<ProgressBar>(R.id.progressBar)?.visible()
                    viewModel.login(LoginData(loginData.email, loginData.password))
                }
            }
        }
    }

    private fun observe() {
        // viewLifecycleOwner drops this observer when the view is destroyed, so a recreated view
        // reuses the same observer instance built in onCreate without stacking registrations.
        viewModel.autoLoginDataLiveData.observe(viewLifecycleOwner, autoLoginDataObserver)
    }

    /**
     * Each outcome handler first hides the progress bar shown by the next button.
     */
    @Subscribe
    fun onLoginSucceeded(event: LoginSucceededEvent) {
        view!!.findViewById<ProgressBar>(R.id.progressBar)?.gone()
        navController.navigate(R.id.action_thanksForRegistrationFragment_to_homeFragment)
    }

    @Subscribe
    fun onAuthorizationInformationIsMissingOrInvalid(event: AuthorizationInformationIsMissingOrInvalidEvent) {
        view!!.findViewById<ProgressBar>(R.id.progressBar)?.gone()
        showError(event.message)
    }


    @Subscribe
    fun onUnknownError(event: UnknownErrorEvent) {
        view!!.findViewById<ProgressBar>(R.id.progressBar)?.gone()
        showError(event.message)
    }

}
