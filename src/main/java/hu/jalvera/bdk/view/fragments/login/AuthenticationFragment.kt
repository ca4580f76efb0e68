/*
 * Offers the choice between login and registration and runs social sign-in through Facebook and
 * Google. onCreate gets the view model, registers the Google result launcher and configures both
 * social clients, so the click handlers set in onViewCreated can start a sign-in straight away. A
 * successful provider sign-in shows the progress bar and passes the provider token to the view
 * model. The outcome comes back as events to the @Subscribe methods, which hide the progress bar
 * and, on success, navigate home.
 */
package hu.jalvera.bdk.view.fragments.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.squareup.otto.Subscribe

import hu.jalvera.bdk.R
import hu.jalvera.bdk.event.authentication.FacebookLoginSucceededEvent
import hu.jalvera.bdk.event.authentication.GoogleLoginSucceededEvent
import hu.jalvera.bdk.event.common.UnknownErrorEvent
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.authentication.AuthenticationViewModel

/**
 * Authentication fragment where user decides login or registration
 */
class AuthenticationFragment : BaseFragment() {

    private lateinit var viewModel: AuthenticationViewModel

    private lateinit var googleLoginResultLauncher: ActivityResultLauncher<Intent>
    private lateinit var callbackManager: CallbackManager
    private lateinit var loginManager: LoginManager
    private lateinit var googleClient: GoogleSignInClient

    /**
     * The launcher is registered here because registerForActivityResult must be called before the
     * fragment is started; registering it in onViewCreated or inside a click handler would fail.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[AuthenticationViewModel::class.java]
        initGoogleLoginResultLauncher()
        initFacebookLoginButton()
        initGoogleButton()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflateFragment(R.layout.fragment_authentication)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.loginButton)?.setOnClickListener {
            navController.navigate(R.id.action_authenticationFragment_to_loginFragment)
        }
        requireView().findViewById<Button>(R.id.registrationButton)?.setOnClickListener {
            navController.navigate(R.id.action_authenticationFragment_to_registrationFragment)
        }
        requireView().findViewById<ImageView>(R.id.facebookSignInLabel)?.setOnClickListener {
            // Only the email read permission is requested; the outcome reaches the callback
            // registered in initFacebookLoginButton once onActivityResult forwards it to
            // callbackManager.
            loginManager.logInWithReadPermissions(this, arrayListOf("email"))
        }
        requireView().findViewById<ImageView>(R.id.googleSignInLabel)?.setOnClickListener {
            // The result is handled by the callback registered in initGoogleLoginResultLauncher,
            // not by onActivityResult.
            googleLoginResultLauncher.launch(googleClient.signInIntent)
        }
    }

    private fun initGoogleLoginResultLauncher() {
        googleLoginResultLauncher =
                registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                    val task = Auth.GoogleSignInApi.getSignInResultFromIntent(result.data!!)
                    // A login goes ahead only if the result exists, reports success and its
                    // account carries an ID token; otherwise the status code is printed and an
                    // error is shown.
                    if (task != null && task.isSuccess) {
                        val idToken = task.signInAccount?.idToken
                        if (idToken != null) {
                            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visible()
                            viewModel.googleLogin(idToken)
                        } else showError("GoogleSignIn failed")
                    } else {
                        println(task?.status?.statusCode)
                        showError("GoogleSignIn failed")
                    }
                }
    }

    private fun initFacebookLoginButton() {
        // This manager only receives results when onActivityResult forwards them, so that override
        // must stay in place.
        callbackManager = CallbackManager.Factory.create()
        loginManager = LoginManager.getInstance()
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visible()
                viewModel.facebookLogin(result.accessToken.token)
            }

            override fun onCancel() {
                showError("FB: Cancelled")
            }

            override fun onError(error: FacebookException) {
                showError(error.message)
            }
        })
        // Logging out any earlier Facebook session here means a button press starts a new login
        // instead of reusing an old one.
        loginManager.logOut() // default logout
    }

    private fun initGoogleButton() {
        // requestIdToken with the web client ID is what makes signInAccount.idToken non-null in
        // the launcher callback; without it every Google login would take the error branch.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.web_client_id)) // token request
            .requestEmail()
            .build()

        googleClient = GoogleSignIn.getClient(requireActivity(), gso)
        // Signing out here makes the account picker appear again instead of silently reusing the
        // last account.
        googleClient.signOut() // default signout
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Facebook results are handed to callbackManager first, which then calls the matching
        // FacebookCallback method.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Subscribe
    fun onFacebookLoginSucceeded(event: FacebookLoginSucceededEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        navController.navigate(R.id.action_authenticationFragment_to_homeFragment)
    }

    @Subscribe
    fun onGoogleLoginSucceededEvent(event: GoogleLoginSucceededEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        navController.navigate(R.id.action_authenticationFragment_to_homeFragment)
    }

    /**
     * Error events only hide the progress bar, and the user stays on this screen to try again.
     */
    @Subscribe
    fun onSocialLoginError(event: UnknownErrorEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
    }

}
