/*
 * Passes Facebook or Google sign-in access tokens straight to the authentication repository.
 * Neither method returns anything, so any outcome is left to the repository.
 */
package hu.jalvera.bdk.viewModel.authentication

import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.repository.AuthenticationRepository
import org.koin.core.KoinComponent
import org.koin.core.inject

class AuthenticationViewModel(): ViewModel(), KoinComponent {

    private val authenticationRepository: AuthenticationRepository by inject()

    fun facebookLogin(accessToken: String) {
        authenticationRepository.facebookLogin(accessToken)
    }

    fun googleLogin(accessToken: String) {
        authenticationRepository.googleLogin(accessToken)
    }

}
