/*
 * Runs as a foreground service that waits for a network connection and then sends stored reports
 * through the view model. onCreate registers on the Otto bus, builds the view model, starts in the
 * foreground with an in-progress notification and then attaches the network inspector to the
 * service lifecycle. A ReportSentEvent on the bus posts a separate "sent" notification and stops
 * the service, and onDestroy then undoes each registration.
 */
package hu.jalvera.bdk

import android.app.Notification
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.ViewModelProvider
import com.squareup.otto.Bus
import com.squareup.otto.Subscribe
import hu.jalvera.bdk.event.report.ReportSentEvent
import hu.jalvera.bdk.extension.contentUriToFile
import hu.jalvera.bdk.helpers.NetworkStateInspector
import hu.jalvera.bdk.viewModel.report.OfflineReportViewModel
import java.io.File
import kotlin.LazyThreadSafetyMode
import org.koin.core.KoinComponent

/**
 * Foreground service that sends the stored reports
 * when the network becomes available again.
 */
class OfflineReportService : LifecycleService(), KoinComponent {
    private lateinit var viewModel: OfflineReportViewModel
    private lateinit var notificationManager: NotificationManagerCompat
    private lateinit var networkStateInspector: NetworkStateInspector

    /**
     * Fixed at construction so that startForeground and the cancel in onDestroy both refer to the
     * same notification.
     */
    private val notificationId = System.currentTimeMillis().toInt()
    /**
     * Resolved from Koin on first use in onCreate, which runs on the main thread, so the lazy
     * needs no locking.
     */
    private val bus: Bus by lazy(LazyThreadSafetyMode.NONE) { getKoin().get() }

    override fun onCreate() {
        super.onCreate()
        bus.register(this)

        viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
            .create(OfflineReportViewModel::class.java)

        notificationManager = NotificationManagerCompat.from(this)
        startForeground(
            notificationId,
            createNotification(getString(R.string.offline_report_notification_message_wip))
        )

        initNetworkStateInspector()
    }

    override fun onDestroy() {
        notificationManager.cancel(notificationId)
        lifecycle.removeObserver(networkStateInspector)
        bus.unregister(this)
        super.onDestroy()
    }

    private fun initNetworkStateInspector() {
        networkStateInspector = NetworkStateInspector(this) { isConnected ->
            if (isConnected) {
                // Gives the copied image a per-connection file name, report_<millis>.jpg.
                val timestamp = System.currentTimeMillis()
                with(viewModel) {
                    // Null when no image URI is stored, and sendStoredReportsIfAny then receives
                    // null.
                    val imageFile: File? = storedReportImageUri?.let { imageUri: Uri ->
                        this@OfflineReportService.contentUriToFile(imageUri, "report_$timestamp", "jpg")
                    }
                    sendStoredReportsIfAny(imageFile)
                }
            }
        }
        // Removed again in onDestroy, before the bus is unregistered.
        lifecycle.addObserver(networkStateInspector)
    }

    private fun createNotification(message: String): Notification {
        return NotificationCompat.Builder(this, getString(R.string.report_channel_id))
            .setSmallIcon(R.drawable.ic_bdk_logo_transparent)
            .setContentTitle(getString(R.string.offline_report_notification_title))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(false)
            .build()
    }

    @Subscribe
    fun onReportSent(@Suppress("UNUSED_PARAMETER") event: ReportSentEvent) {
        // A fresh ID keeps this notification apart from the foreground one, so the cancel in
        // onDestroy leaves it visible.
        notificationManager.notify(
            System.currentTimeMillis().toInt(),
            createNotification(getString(R.string.offline_report_notification_message_sent))
        )
        // Stopping the service triggers onDestroy, which clears the in-progress notification.
        stopSelf()
    }
}
