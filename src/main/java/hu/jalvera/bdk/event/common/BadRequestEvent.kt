/*
 * Value holding a nullable message that callers must supply, possibly null.
 */
package hu.jalvera.bdk.event.common

data class BadRequestEvent(
    val message: String?,
)
