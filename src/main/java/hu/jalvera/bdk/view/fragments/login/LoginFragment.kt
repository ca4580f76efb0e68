/*
 * Login screen that checks the email and password fields, shows a progress bar and asks the view
 * model to log in with them. The outcome arrives as bus events through the two subscribed
 * handlers. Both handlers hide the progress bar, then either navigate home or show an error.
 */
package hu.jalvera.bdk.view.fragments.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.squareup.otto.Subscribe
import hu.jalvera.bdk.R
import hu.jalvera.bdk.event.authentication.LoginSucceededEvent
import hu.jalvera.bdk.event.authentication.UserNotExistsEvent
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.onActionDone
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.repository.model.LoginData
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.authentication.LoginViewModel
import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : BaseFragment() {
	private lateinit var viewModel: LoginViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return container?.inflateFragment(R.layout.fragment_login)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		initView()
	}

	private fun initView() {
		loginButton?.setOnClickListener {
			if (validate()) {
				view?.clearFocus()
				progressBar?.visible()
				// The non-null assertions hold because validate has just confirmed both texts are
				// non-null and non-empty.
				viewModel.login(
					LoginData(
						emailEditText?.text?.toString()!!,
						passwordEditText?.text?.toString()!!
					)
				)
			} else {
				showError(R.string.invalid_email_or_password)
			}
		}
		// Pressing "done" on the keyboard submits the form
		passwordEditText?.onActionDone {
			// Routing through the button runs the same validation and login path as a tap.
			loginButton?.callOnClick()
		}
	}

	private fun validate() : Boolean{
		// Email is checked first, so when both fields are empty only the email field gets focus.
		// Only null or empty text fails, so whitespace-only input passes.
		return if (emailEditText?.text != null && emailEditText?.text?.toString() != "") {
			if (passwordEditText?.text != null && passwordEditText?.text?.toString() != "") {
				true
			} else {
				passwordEditText?.requestFocus()
				false
			}
		} else {
			emailEditText?.requestFocus()
			false
		}
	}


	@Subscribe
	@Suppress("UNUSED_PARAMETER")
	fun onLoginSucceeded(event: LoginSucceededEvent) {
		progressBar?.gone()
		// Uses the navigation action from the login destination to home.
		navController.navigate(R.id.action_loginFragment_to_homeFragment)
	}

	@Subscribe
	@Suppress("UNUSED_PARAMETER")
	fun onUserNotExists(event: UserNotExistsEvent) {
		progressBar?.gone()
		showError(R.string.user_not_exists)
	}

}
