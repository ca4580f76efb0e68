/*
 * The message must be supplied at construction, though null is accepted.
 */
package hu.jalvera.bdk.event.user

data class UserModificationBadInputEvent(val message: String?)
