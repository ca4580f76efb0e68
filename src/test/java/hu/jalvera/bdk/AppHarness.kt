package hu.jalvera.bdk

import android.app.Dialog
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import hu.jalvera.bdk.repository.database.BdkDatabase
import hu.jalvera.bdk.stub.StandInServer
import hu.jalvera.bdk.view.activities.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.context.KoinContextHandler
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
    /**
     * One server per harness, started by startServer and stopped by close, so each test gets its
     * own accounts and reports.
     */
    val server = StandInServer()
    lateinit var origin: String
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Drawn into on every waitUntil round only to move draw-driven animations forward; its pixels
     * are never read. It is lazy so the display metrics are read after Robolectric has set up the
     * application.
     */
    private val frame by lazy {
        val metrics = RuntimeEnvironment.getApplication().resources.displayMetrics
        Canvas(Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888))
    }

    /**
     * Throws a NullPointerException until launch has run.
     */
    val activity: MainActivity
        get() = controller!!.get()

    /**
     * Returns the harness so it can be chained where the harness is built. The property must be
     * set before launch, because the app reads it at start.
     */
    fun startServer(): AppHarness {
        origin = server.start()
        System.setProperty("bdk.origin", origin)
        return this
    }

    fun launch(intent: Intent? = null): MainActivity {
        // Providers are installed only on the first launch. A relaunch first tears down the
        // previous activity, so only one MainActivity is live at a time.
        if (controller == null) installProviders() else controller!!.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Runs after setup so that the network callbacks registered while the activity was created
        // get the onAvailable call.
        network(true)
        settle()
        return activity
    }

    fun close() {
        try {
            // The finally block still stops the server, clears the property and stops Koin if
            // teardown throws. Koin must be stopped so the next test's application can start it
            // again.
            controller?.pause()?.stop()?.destroy()
        } finally {
            server.stop()
            System.clearProperty("bdk.origin")
            stopKoin()
        }
    }

    /**
     * Creates the content providers of the manifest, as the platform does when the app starts
     * (Robolectric leaves them out): Firebase and the Facebook SDK initialise themselves there.
     */
    private fun installProviders() {
        val context: Context = RuntimeEnvironment.getApplication()
        // Each test has its own files directory, but the FileProvider keeps the first one's paths
        // in a static cache that a new process would not have.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Providers with a higher initOrder are created first, as on a device. Each provider's
        // class must be on the test classpath and extend ContentProvider, or forName or asSubclass
        // throws.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers
            .sortedByDescending { it.initOrder }
            .forEach { Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it) }
    }

    inline fun <reified T : Any> get(): T = KoinContextHandler.get().get()

    /**
     * Runs [work] on the app's Room database from another thread, as the repositories do: Room
     * refuses the main one.
     */
    fun <T> room(work: BdkDatabase.() -> T): T {
        var result: Result<T>? = null
        // runCatching carries a failure from the worker thread back here, where getOrThrow
        // rethrows it. After join the result is always set.
        thread { result = runCatching { get<BdkDatabase>().work() } }.join()
        return result!!.getOrThrow()
    }

    /** Runs the main looper while the app's background work (network, Room) comes back. */
    fun settle(millis: Long = 1500) = waitUntil(millis) { false }

    /**
     * Runs the main looper, with its clock, until [condition] holds or [millis] pass; returns
     * whether it held. Each round also draws the windows, as the display would (Robolectric does
     * not), so that animations which advance while drawing, such as the drawer's and the image
     * fade-ins, go on.
     */
    fun waitUntil(millis: Long = 5000, condition: () -> Boolean): Boolean {
        // The deadline is wall-clock time, not the looper's clock, so real background threads get
        // real time to answer. Each round moves the looper about 20 ms and sleeps 20 ms, so 5000
        // ms gives roughly 250 rounds at most.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Before launch there are no windows, so nothing is drawn.
            controller?.let { windows().forEach { it.draw(frame) } }
            if (condition()) return true
            Thread.sleep(20)
        }
        // After the deadline, tasks that are already due still run and the condition is checked
        // once more. settle, whose condition never holds, therefore always lasts the full time.
        shadowOf(Looper.getMainLooper()).idle()
        return condition()
    }

    fun destination(): Int? =
        (activity.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment) as NavHostFragment)
            .navController.currentDestination?.id

    fun awaitDestination(id: Int) = check(waitUntil { destination() == id }) {
        "expected ${name(id)}, on ${destination()?.let(::name)}"
    }

    private fun name(id: Int) = activity.resources.getResourceEntryName(id)

    /**
     * Windows are searched activity first, then dialogs. A view with the id that is hidden, or has
     * a hidden ancestor, is skipped in favour of a visible one.
     */
    fun <T : View> view(id: Int): T = windows().firstNotNullOfOrNull { it.findViewById<T>(id)?.takeIf(View::isShown) }
        ?: throw AssertionError("no visible view ${name(id)}")

    fun click(id: Int) {
        // performClick returns false when the view has no click listener, and the check then
        // fails.
        check(view<View>(id).performClick())
        settle(300)
    }

    /**
     * Sets the text directly with no key events; TextWatchers still fire.
     */
    fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    /** The message of the dialog on top, which is then closed; null when none shows. */
    fun takeDialogMessage(): String? {
        waitUntil(2000) { shownDialogs().isNotEmpty() }
        // Null once 2 s pass with no dialog showing. Of several dialogs, the last in the list is
        // taken as the one on top.
        val dialog = shownDialogs().lastOrNull() ?: return null
        // Null when the dialog has no view with android.R.id.message, as with a custom layout.
        val message = dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
        // Dismissed here so the next call does not see the same dialog.
        dialog.dismiss()
        settle(100)
        return message
    }

    /**
     * The shadow also keeps dialogs that were dismissed, so only those still showing are kept.
     */
    private fun shownDialogs() = ShadowDialog.getShownDialogs().filter(Dialog::isShowing)

    /**
     * Saves what the screen shows as a PNG (real pixels need Robolectric's native graphics mode):
     * the activity's window, with dialog windows drawn centred over it as the platform places them.
     */
    fun screenshot(file: File) {
        val root = activity.window.decorView
        // The decor view must be laid out: a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (window in windows()) {
            canvas.save()
            // Dialogs are centred. For example, a 900-wide dialog over a 1080-wide root is shifted
            // right by (1080 - 900) / 2 = 90. The activity's own window gets an offset of 0.
            canvas.translate((root.width - window.width) / 2f, (root.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        // PNG is lossless, so the quality value of 100 has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The windows on screen: the activity's, then any dialogs shown over it. */
    fun windows(): List<View> = listOf(activity.window.decorView) + shownDialogs().map { it.window!!.decorView }

    /** Texts a user sees: TextView texts (EditText hints when empty) and image descriptions. */
    fun visibleTexts(): List<String> = windows().flatMap { texts(it) }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // EditText is tested before TextView because it is one. An empty field yields its hint in
        // brackets, or "[]" when it has no hint.
        view is EditText -> listOf(if (view.text.isNullOrEmpty()) "[${view.hint ?: ""}]" else view.text.toString())
        // Null and blank texts are left out.
        view is TextView -> view.text?.toString()?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList()
        view is ImageView -> view.contentDescription?.let { listOf("[kép: $it]") } ?: emptyList()
        else -> emptyList()
    }

    /** Registers an account on the stand-in through its API, as another device would. */
    fun registerAccount(email: String, password: String = PASSWORD, name: String = "Teszt Elek") {
        val connection = URL("$origin/api/register").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            // The values go into the JSON as they are, so they must hold no quote or backslash.
            it.write("""{"name":"$name","email":"$email","password":"$password"}""".toByteArray())
        }
        // Reading responseCode is what sends the request.
        check(connection.responseCode == 200) { "register: ${connection.responseCode}" }
    }

    /** The status code of a GET on the stand-in with the given bearer token. */
    fun status(path: String, token: String): Int {
        val connection = URL("$origin$path").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        // A 401 or 403 is returned as a code here, not thrown.
        return connection.responseCode
    }

    /** Logs in on the screens, from authentication to home with the user stored. */
    fun logIn(email: String, password: String = PASSWORD) {
        awaitDestination(R.id.authenticationFragment)
        // The first tap on loginButton opens the login form. The second, on the form's button with
        // the same id, submits it; view() finds whichever is visible.
        click(R.id.loginButton)
        type(R.id.emailEditText, email)
        type(R.id.passwordEditText, password)
        click(R.id.loginButton)
        awaitDestination(R.id.homeFragment)
        check(waitUntil { activity.findViewById<View>(R.id.navigationButton).visibility == View.VISIBLE }) { "user not stored" }
    }

    /**
     * Plays the device's part for the network: tells the registered network callbacks that the
     * network is there or lost, as the platform would (Robolectric calls none of them).
     */
    fun network(up: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork!!
        // The callbacks are copied first, because a callback may register or unregister others
        // while it is called.
        shadowOf(manager).networkCallbacks.toList().forEach { if (up) it.onAvailable(network) else it.onLost(network) }
        settle(300)
    }

    /** A finger's vertical drag over [view], from [fromY] to [toY], in five steps. */
    fun drag(view: View, fromY: Float, toY: Float) {
        val start = SystemClock.uptimeMillis()
        val x = view.width / 2f
        // Every event shares the down time. For example, from 100 to 600 the moves land at 200,
        // 300, 400 and 500 at 10 ms steps, and the up lands at 600 at 50 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, fromY, 0))
        for (step in 1..4) view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10L,
            MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * step / 5, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, x, toY, 0))
        settle(300)
    }

    /** Opens the drawer from its button and taps the given row. */
    fun openMenuRow(position: Int) {
        click(R.id.navigationButton)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer sits at END, and its animation only moves forward through waitUntil's
        // drawing.
        check(waitUntil { drawer.isDrawerOpen(Gravity.END) })
        // The row must already be laid out, or the view holder is null.
        activity.findViewById<RecyclerView>(R.id.menuItems).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        check(waitUntil { !drawer.isDrawerOpen(Gravity.END) })
    }

    /** A call on the stand-in's API as another device of the user would make it; the answer's body. */
    fun api(method: String, path: String, token: String?, body: RequestBody? = null): String =
        OkHttpClient().newCall(Request.Builder().url("$origin/api/$path").method(method, body)
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()).execute().use {
            // Any non-200 answer fails. OkHttp rejects POST or PATCH without a body, which is why
            // a login is sent with an empty one.
            check(it.code == 200) { "$method $path: ${it.code}" }
            it.body!!.string()
        }

    /** A token of the account, from a login on the stand-in's API as another device would. */
    fun apiToken(email: String, password: String = PASSWORD): String = Regex("\"access_token\":\"(\\w+)\"")
        .find(api("POST", "login?email=$email&password=$password", null, ByteArray(0).toRequestBody()))!!.groupValues[1]

    companion object {
        /**
         * Shared by the registerAccount, logIn and apiToken defaults, so that they match.
         */
        const val PASSWORD = "titok1234"
    }
}
