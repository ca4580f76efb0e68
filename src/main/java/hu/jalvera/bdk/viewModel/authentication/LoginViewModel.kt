/*
 * Hands email-and-password login data to the authentication repository. Nothing is returned, and
 * the view model keeps no state of its own.
 */
package hu.jalvera.bdk.viewModel.authentication

import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.repository.AuthenticationRepository
import hu.jalvera.bdk.repository.model.LoginData
import org.koin.core.KoinComponent
import org.koin.core.inject

class LoginViewModel(): ViewModel(), KoinComponent {

    private val authenticationRepository: AuthenticationRepository by inject()

    fun login(loginData: LoginData) {
        authenticationRepository.login(loginData)
    }

}
