/*
 * Starts SettingsActivity under Robolectric with native graphics, lets queued main-thread work
 * finish, and draws the decor view into a bitmap. The bitmap is then written as a PNG.
 */
package com.alvidex.liquidglass

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.alvidex.liquidglass.ui.SettingsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The settings start (README): SettingsActivity with the stand-in service bound; saves a PNG of
 * the window and prints its path.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class SettingsStart {
    @Test
    fun start() {
        // The framework is started first so the activity finds the service already bound when it
        // is created.
        Framework.start()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Runs work the activity posted during setup, so the window is drawn in its settled state.
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        // The qualifiers ask for a 360 × 740 dp screen at xhdpi, where one dp is 2 px.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the test's working directory.
        val out = File("target/settings-start.png").absoluteFile
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[settings] window ${decor.width}x${decor.height} saved to ${out.path}")
    }
}
