/*
 * Value holding an optional message; constructing it with no arguments leaves message null.
 */
package hu.jalvera.bdk.event.report

data class ReportSentEvent(
    val message: String? = null,
)
