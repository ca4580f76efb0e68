/*
 * Exposes the repository's auto-login data as login data and forwards a login request after
 * registration.
 */
package hu.jalvera.bdk.viewModel.authentication

import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import hu.jalvera.bdk.repository.AuthenticationRepository
import hu.jalvera.bdk.repository.model.LoginData
import org.koin.core.KoinComponent
import org.koin.core.inject

class ThanksForRegistrationViewModel(): ViewModel(), KoinComponent {

    private val authenticationRepository: AuthenticationRepository by inject()

    /**
     * Copies only the email and password into a new LoginData. When the repository holds null,
     * null passes through unchanged.
     */
    val autoLoginDataLiveData = Transformations.map(authenticationRepository.autoLoginData) {
        it?.let {
            LoginData(it.email, it.password)
        }
    }

    fun login(loginData: LoginData) {
        authenticationRepository.login(loginData)
    }

}
