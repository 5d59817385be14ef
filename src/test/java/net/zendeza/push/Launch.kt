package net.zendeza.push

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would (Robolectric is the host): MainActivity with the intent extras of
 * -Dextras=key=value,key=value, then writes the window to target/screenshot.png. Not a test: run by
 * name (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launch() {
        val extras = System.getProperty("extras").orEmpty().split(',').filter { '=' in it }
            .map { it.substringBefore('=') to it.substringAfter('=') }
        val scenario = launchMain(*extras.toTypedArray())
        repeat(20) { rule.waitForIdle(); Thread.sleep(100) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
