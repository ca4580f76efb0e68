/*
 * Wraps an optional message string; constructing with no argument gives null.
 */
package hu.jalvera.bdk.event.user

data class PasswordChangedEvent(val message: String? = null)
