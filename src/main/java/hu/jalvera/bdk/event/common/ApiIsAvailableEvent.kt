/*
 * Value holding an optional message that defaults to null when the constructor omits it.
 */
package hu.jalvera.bdk.event.common

data class ApiIsAvailableEvent(
    val message: String? = null,
)
