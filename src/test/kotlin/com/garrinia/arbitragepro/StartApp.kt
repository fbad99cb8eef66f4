/*
 * Launches MainActivity on a fresh, signed-out install against StubServer and waits for the first
 * screen. It prints every text in that screen's semantics tree. Under native graphics it also
 * draws the window into a PNG. The server starts before the activity so the app's first requests
 * reach it, and the finally block stops the server whatever happens.
 */
package com.garrinia.arbitragepro

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import com.garrinia.arbitragepro.TestSupport.waitForText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The start command (README): the app started as its host starts it, MainActivity under
 * Robolectric against the stand-in server, on a fresh install. Prints the first screen's texts and
 * with -Drobolectric.graphicsMode=NATIVE (x86_64 only) saves it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = TestSupport.composeRule()

    @Test
    fun start() {
        // signedIn = false writes only the server URL, so the app opens on its welcome screen.
        val server = TestSupport.start(signedIn = false)
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.waitForText("Welcome")
                // Walks the semantics tree depth first. A node's Text property is a list, so one
                // node can print several lines.
                fun print(node: SemanticsNode) {
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("screen: $it") }
                    node.children.forEach(::print)
                }
                print(rule.onRoot().fetchSemanticsNode())
                // Outside NATIVE mode the screenshot is skipped. return@use leaves the block, and
                // use still closes the scenario.
                if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return@use
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("screenshot: target/start-screen.png")
            }
        } finally {
            server.stop()
        }
    }
}
