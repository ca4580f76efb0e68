/*
 * Value holding an optional message; it can be built with no arguments, leaving message null.
 */
package hu.jalvera.bdk.event.common

data class NetworkErrorEvent(
    val message: String? = null,
)
