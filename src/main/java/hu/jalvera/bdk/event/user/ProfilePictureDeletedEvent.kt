/*
 * A plain class, not a data class, so instances compare by identity; the message defaults to null.
 */
package hu.jalvera.bdk.event.user

class ProfilePictureDeletedEvent(val message: String? = null)
