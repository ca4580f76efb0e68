/*
 * Value object with one optional message, compared by message content.
 */
package hu.jalvera.bdk.event.user

data class NoProfileImageEvent(val message: String? = null)
