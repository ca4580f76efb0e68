/*
 * Data class with a nullable message that defaults to null.
 */
package hu.jalvera.bdk.event.user

data class ProfileDeletedEvent(val message: String? = null)
