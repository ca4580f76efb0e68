/*
 * Value holding a required nullable message; two instances are equal when their messages match.
 */
package hu.jalvera.bdk.event.report

data class StoredReportSentEvent(
    val message: String?,
)
