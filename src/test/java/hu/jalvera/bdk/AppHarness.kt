package hu.jalvera.bdk

import android.app.Dialog
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import hu.jalvera.bdk.stub.StandInServer
import hu.jalvera.bdk.view.activities.MainActivity
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as its user would: the stand-in server on a free port, the setting that points
 * the app at it, then MainActivity. Shared by the start run and the tests.
 */
class AppHarness {
    val server = StandInServer()
    private var controller: ActivityController<MainActivity>? = null

    val activity: MainActivity
        get() = controller!!.get()

    fun startServer(): AppHarness {
        System.setProperty("bdk.origin", server.start())
        return this
    }

    fun launch(): MainActivity {
        installProviders()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return activity
    }

    fun close() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
        System.clearProperty("bdk.origin")
        stopKoin()
    }

    /**
     * Creates the content providers of the manifest, as the platform does when the app starts
     * (Robolectric leaves them out): Firebase and the Facebook SDK initialise themselves there.
     */
    private fun installProviders() {
        val context: Context = RuntimeEnvironment.getApplication()
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers
            .sortedByDescending { it.initOrder }
            .forEach { Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it) }
    }

    /** Runs the main looper while the app's background work (network, Room) comes back. */
    fun settle(millis: Long = 1500) = waitUntil(millis) { false }

    /** Runs the main looper until [condition] holds or [millis] pass; returns whether it held. */
    fun waitUntil(millis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return condition()
    }

    /** The windows on screen: the activity's, then any dialogs shown over it. */
    fun windows(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }

    /** Texts a user sees: TextView texts (EditText hints when empty) and image descriptions. */
    fun visibleTexts(): List<String> = windows().flatMap { texts(it) }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText -> listOf(if (view.text.isNullOrEmpty()) "[${view.hint ?: ""}]" else view.text.toString())
        view is TextView -> view.text?.toString()?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList()
        view is ImageView -> view.contentDescription?.let { listOf("[kép: $it]") } ?: emptyList()
        else -> emptyList()
    }
}
