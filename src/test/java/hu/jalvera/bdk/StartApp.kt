package hu.jalvera.bdk

import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: boots the app under Robolectric against the stand-in server, lets
 * the first screen settle, saves target/screenshot.png and prints the visible texts. Not part of
 * the test run (see the pom's surefire excludes).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The server is started inside start(), not here, so the harness only closes what the test
     * began.
     */
    private val app = AppHarness()

    @After
    fun tearDown() = app.close()

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, which the screenshot needs.
     */
    @Test
    fun start() {
        app.startServer().launch()
        // Three seconds lets the first screen's loads and animations end before it is captured.
        app.settle(3000)
        val file = File("target/screenshot.png")
        app.screenshot(file)
        println("== Screen: ${app.activity.findViewById<android.widget.TextView>(R.id.appBarTitle).text}")
        app.visibleTexts().forEach { println("  $it") }
        println("== Screenshot: ${file.absolutePath}")
    }
}
