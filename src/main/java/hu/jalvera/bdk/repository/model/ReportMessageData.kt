package hu.jalvera.bdk.repository.model

import com.google.gson.annotations.SerializedName

/**
 * The data of a push message about a report; the report id also serves as the notification id.
 */
data class ReportMessageData(@SerializedName("report_id") val reportId: Int,
                             val title: String,
                             val message: String)
