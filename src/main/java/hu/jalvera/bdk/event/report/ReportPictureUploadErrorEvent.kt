/*
 * Value whose nullable message argument is required, though null itself is accepted.
 */
package hu.jalvera.bdk.event.report

data class ReportPictureUploadErrorEvent(
    val message: String?,
)
