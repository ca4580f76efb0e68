package hu.jalvera.bdk.repository.model

/**
 * Body of the registration call; it is kept as auto-login data after registering.
 */
data class RegistrationData(val name: String,
                            val email: String,
                            val password: String)
