/*
 * Collects a name, email, password, its confirmation and privacy-policy consent, checks them
 * locally and passes them to RegistrationViewModel. A tap on the registration button runs
 * validate. On success it shows the progress bar and calls register; otherwise it shows a generic
 * error. The outcome arrives later as Otto events handled by the @Subscribe methods, each of which
 * hides the progress bar and then either navigates on or shows an error. The two links navigate to
 * the privacy policy and privacy notice screens.
 */
package hu.jalvera.bdk.view.fragments.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.squareup.otto.Subscribe

import hu.jalvera.bdk.R
import hu.jalvera.bdk.event.authentication.BadRegistrationInputParameterEvent
import hu.jalvera.bdk.event.authentication.EmailAlreadyRegisteredEvent
import hu.jalvera.bdk.event.authentication.PasswordDifficultyNotGoodEvent
import hu.jalvera.bdk.event.authentication.RegistrationSucceededEvent
import hu.jalvera.bdk.extension.gone
import hu.jalvera.bdk.extension.inflateFragment
import hu.jalvera.bdk.extension.showError
import hu.jalvera.bdk.extension.visible
import hu.jalvera.bdk.repository.model.RegistrationData
import hu.jalvera.bdk.view.fragments.BaseFragment
import hu.jalvera.bdk.viewModel.authentication.RegistrationViewModel

class RegistrationFragment : BaseFragment() {

    private lateinit var viewModel: RegistrationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[RegistrationViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflateFragment(R.layout.fragment_registration)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        // With ?., a view missing from the layout simply gets no listener.
        requireView().findViewById<TextView>(R.id.privacyPolicyLink)?.setOnClickListener {
            navController.navigate(R.id.action_registrationFragment_to_privacyPolicyFragment)
        }
        requireView().findViewById<TextView>(R.id.privacyNoticeLink)?.setOnClickListener {
            navController.navigate(R.id.action_registrationFragment_to_privacyNoticeFragmentFragment)
        }
        requireView().findViewById<TextView>(R.id.registrationButton)?.setOnClickListener {
            if (validate()) {
                // Stays visible until one of the event handlers below hides it.
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visible()
                // The !! cannot fail here, since validate has just confirmed that each field's
                // text is non-null and non-empty.
                val registrationData = RegistrationData(
                    requireView().findViewById<EditText>(R.id.nameEditText)?.text?.toString()!!,
                    requireView().findViewById<EditText>(R.id.emailEditText)?.text?.toString()!!,
                    requireView().findViewById<EditText>(R.id.passwordEditText)?.text?.toString()!!
                )
                viewModel.register(registrationData)
            } else {
                // Every failed check, including an unticked consent box, gets this same message.
                showError(R.string.missing_or_bad_data)
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, focusing that field: name, email,
     * password, confirmation, their equality, then consent. For example, name "Ann" with an empty
     * email focuses the email field and returns false, and passwords "abc" and "abd" focus the
     * confirmation field.
     */
    private fun validate(): Boolean {
        // A field absent from the layout also yields null here and so fails the check.
        if (requireView().findViewById<EditText>(R.id.nameEditText)?.text == null ||
            requireView().findViewById<EditText>(R.id.nameEditText)?.text?.toString() == "") {
            requireView().findViewById<EditText>(R.id.nameEditText)?.requestFocus()
            return false
        }
        if (requireView().findViewById<EditText>(R.id.emailEditText)?.text == null ||
            requireView().findViewById<EditText>(R.id.emailEditText)?.text?.toString() == "") {
            requireView().findViewById<EditText>(R.id.emailEditText)?.requestFocus()
            return false
        }
        if (requireView().findViewById<EditText>(R.id.passwordEditText)?.text == null ||
            requireView().findViewById<EditText>(R.id.passwordEditText)?.text?.toString() == "") {
            requireView().findViewById<EditText>(R.id.passwordEditText)?.requestFocus()
            return false
        }
        if (requireView().findViewById<EditText>(R.id.confirmPasswordEditText)?.text == null ||
            requireView().findViewById<EditText>(R.id.confirmPasswordEditText)?.text?.toString() == "") {
            requireView().findViewById<EditText>(R.id.confirmPasswordEditText)?.requestFocus()
            return false
        }
        // Compared as strings; both are known to be non-empty at this point.
        if (requireView().findViewById<EditText>(R.id.passwordEditText)?.text?.toString() !=
            requireView().findViewById<EditText>(R.id.confirmPasswordEditText)?.text?.toString()) {
            requireView().findViewById<EditText>(R.id.confirmPasswordEditText)?.requestFocus()
            return false
        }

        // A consent failure focuses nothing, and a missing checkbox yields null, which is not
        // true, so it fails as well.
        return requireView().findViewById<CheckBox>(R.id.privacyPolicyCheckBox)?.isChecked == true
    }

    @Subscribe
    fun onRegistrationSucceeded(event: RegistrationSucceededEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        navController.navigate(R.id.action_registrationFragment_to_thanksForRegistrationFragment)
    }

    @Subscribe
    fun onBadRegistrationInput(event: BadRegistrationInputParameterEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        // Shows the message carried by the event rather than a local string.
        showError(event.message)
    }

    @Subscribe
    fun onPasswordDifficultyNotGood(event: PasswordDifficultyNotGoodEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        showError(getString(R.string.password_difficulty_error))
    }

    @Subscribe
    fun onEmailAlreadyRegistered(event: EmailAlreadyRegisteredEvent) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.gone()
        showError(getString(R.string.user_already_exists))
    }
}
