/*
 * Passes the registration form data to the authentication repository unchanged. Nothing is
 * returned here, and the view model holds no state of its own.
 */
package hu.jalvera.bdk.viewModel.authentication

import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.repository.AuthenticationRepository
import hu.jalvera.bdk.repository.model.RegistrationData
import org.koin.core.KoinComponent
import org.koin.core.inject

class RegistrationViewModel(): ViewModel(), KoinComponent {

    private val authenticationRepository: AuthenticationRepository by inject()

    fun register(registrationData: RegistrationData) {
        authenticationRepository.register(registrationData)
    }

}
