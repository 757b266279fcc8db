/*
 * The Config qualifiers fix the screen size and density, and native graphics mode lets the capture
 * hold real pixels. The test waits for the salon name and then for Compose to go idle before
 * reading the semantics tree and drawing the window. It stops the server at the end.
 */
package com.evvodex.apps

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.SalonServer

/**
 * The README's start command: the salon's stand-in on 127.0.0.1:8765, then MainActivity against
 * it; prints the first screen's texts and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test
    fun start() {
        val server = SalonServer(8765).start()
        System.setProperty("salon.api", server.url)
        println("Salon stand-in: ${server.url}")
        // Robolectric starts no manifest providers; this one starts WorkManager as on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.evvodex.apps.androidx-startup")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        ui.waitText("Pendik Kuaför", substring = true)
        ui.waitForIdle()
        // The unmerged tree returns each text node on its own, and Text holds a list per node,
        // hence flatMap.
        val texts = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
        println("First screen:\n" + texts.joinToString("\n") { "  $it" })
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Draws the decor view into an ARGB bitmap the size of the view.
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            // The target folder must already exist, because the output stream does not create it.
            File("target/start.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: target/start.png")
        server.stop()
    }
}
