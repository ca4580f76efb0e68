/*
 * The nullable message defaults to null; generated equals compares only the message.
 */
package hu.jalvera.bdk.event.user

data class NoProfilePictureToDeleteEvent(val message: String? = null)
