/*
 * Holds the email and password that an email login is made with.
 */
package hu.jalvera.bdk.repository.model

data class LoginData(val email: String,
                     val password: String)
