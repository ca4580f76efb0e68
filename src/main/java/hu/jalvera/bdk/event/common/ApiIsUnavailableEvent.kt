/*
 * Value holding a nullable message that every caller must pass, since no default exists.
 */
package hu.jalvera.bdk.event.common

data class ApiIsUnavailableEvent(
    val message: String?,
)
