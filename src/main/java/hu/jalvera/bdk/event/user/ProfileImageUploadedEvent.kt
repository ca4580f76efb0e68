/*
 * Holds an optional message; toString, equals and hashCode come from the data class.
 */
package hu.jalvera.bdk.event.user

data class ProfileImageUploadedEvent(val message: String? = null)
