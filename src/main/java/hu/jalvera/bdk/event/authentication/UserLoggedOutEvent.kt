/*
 * Marks user logout; the message is optional and defaults to null.
 */
package hu.jalvera.bdk.event.authentication

data class UserLoggedOutEvent(val message: String? = null)
