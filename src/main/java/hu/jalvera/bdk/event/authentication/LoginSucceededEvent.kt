/*
 * Marks a successful login; the optional message defaults to null.
 */
package hu.jalvera.bdk.event.authentication

data class LoginSucceededEvent(val message: String? = null)
