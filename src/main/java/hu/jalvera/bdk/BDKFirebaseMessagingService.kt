/*
 * Handles Firebase Cloud Messaging for reports: each data message becomes a ReportMessageData,
 * then a notification whose tap opens the report detail screen with that report's id. Messages
 * whose data cannot be converted are dropped without a notification. A new registration token is
 * stored in BDKPreferences.
 */
package hu.jalvera.bdk

import android.app.Notification
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.navigation.NavDeepLinkBuilder
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonParseException
import hu.jalvera.bdk.repository.model.ReportMessageData
import org.koin.core.KoinComponent
import org.koin.core.inject

class BDKFirebaseMessagingService : FirebaseMessagingService(), KoinComponent {

    private val gson: Gson by inject()

    private val preferences: BDKPreferences by inject()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("fcm", "onMessageReceived: $remoteMessage")
        try {
            // The data map is turned into JSON and then parsed into ReportMessageData, so string
            // values fill typed fields; a reportId of "42" becomes 42, while a non-numeric one
            // throws JsonSyntaxException, a JsonParseException caught below.
            val message = gson.fromJson(gson.toJson(remoteMessage.data), ReportMessageData::class.java)

            // The reportId is used as the notification id, so a second message for the same report
            // replaces the first notification instead of adding one.
            NotificationManagerCompat.from(this)
                    .notify(message.reportId, createNotification(message))
        } catch (e: JsonParseException) {
        }
    }

    override fun onNewToken(token: String) {
        Log.d("fcm", "onNewToken: $token")
        // Stored through the preferences setter, which writes with apply().
        preferences.FCMToken = token
    }

    /**
     * Lights blink 1000 ms on and 1000 ms off. The vibrate pattern starts with a delay and then
     * alternates on and off: wait 1 s, vibrate 1 s, wait 1 s, vibrate 1 s, wait 10 s, vibrate 1 s.
     * BigTextStyle shows the whole message when expanded, and auto-cancel dismisses the
     * notification on tap.
     */
    private fun createNotification(reportMessageData: ReportMessageData): Notification {
        return NotificationCompat.Builder(this@BDKFirebaseMessagingService, getString(R.string.report_channel_id))
                .setSmallIcon(R.drawable.ic_bdk_logo_transparent)
                .setContentTitle(reportMessageData.title)
                .setContentText(reportMessageData.message)
                .setStyle(NotificationCompat.BigTextStyle()
                        .bigText(reportMessageData.message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLights(ResourcesCompat.getColor(resources, R.color.colorPrimary, null), 1000, 1000)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 10000, 1000))
                .setContentIntent(NavDeepLinkBuilder(this@BDKFirebaseMessagingService)
                        .setGraph(R.navigation.main_nav_graph)
                        .setDestination(R.id.reportItemDetailFragment)
                        .setArguments(bundleOf(Pair("reportItemId", reportMessageData.reportId)))
                        .createPendingIntent())
                .setAutoCancel(true)
                .build()
    }
}
