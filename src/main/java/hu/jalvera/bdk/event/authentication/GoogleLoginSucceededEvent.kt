/*
 * Marks a Google login success; message defaults to null when omitted.
 */
package hu.jalvera.bdk.event.authentication

data class GoogleLoginSucceededEvent(val message: String? = null)
