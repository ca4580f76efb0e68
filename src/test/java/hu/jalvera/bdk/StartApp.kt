package hu.jalvera.bdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import java.io.File
import java.io.FileOutputStream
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
    private val app = AppHarness()

    @After
    fun tearDown() = app.close()

    @Test
    fun start() {
        app.startServer().launch()
        app.settle(3000)
        val root = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (window in app.windows()) {
            // Dialog windows are drawn centred, where the platform would place them
            canvas.save()
            canvas.translate((root.width - window.width) / 2f, (root.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screenshot.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen: ${app.activity.title} / ${app.activity.findViewById<android.widget.TextView>(R.id.appBarTitle).text}")
        app.visibleTexts().forEach { println("  $it") }
        println("== Screenshot: ${file.absolutePath}")
    }
}
