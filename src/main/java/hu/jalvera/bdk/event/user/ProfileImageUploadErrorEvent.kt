/*
 * The message has no default, so every constructor call must pass one, possibly null.
 */
package hu.jalvera.bdk.event.user

data class ProfileImageUploadErrorEvent(val message: String?)
