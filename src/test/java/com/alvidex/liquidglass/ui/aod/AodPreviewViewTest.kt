package com.alvidex.liquidglass.ui.aod

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.alvidex.liquidglass.engine.SailLensMotion
import com.alvidex.liquidglass.engine.SceneState
import com.alvidex.liquidglass.engine.TransitionEdge
import com.alvidex.liquidglass.renderOnHardware
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AodPreviewViewTest {
    /** A mask style's AOD → lock reveal shows the lock screen inside the circle only. */
    @Test
    fun maskStyleRevealsLockInsideCircle() {
        val view = AodPreviewView(RuntimeEnvironment.getApplication())
        view.style = AodStyleCatalog.find(AodStyleCatalog.ID_FULLSCREEN)
        // At density 1 the 360×800 view holds a 227×492 phone at (66.5, 96).
        val centre = 180 to 342
        val corner = 90 to 120
        view.render(SceneState.AOD, null, 0f)
        val aod = frame(view)
        view.render(SceneState.LOCK, null, 0f)
        val lock = frame(view)
        view.render(SceneState.LOCK, TransitionEdge.AOD_TO_LOCK, 0.3f)
        val mid = frame(view)
        assertNotEquals(aod.px(centre), lock.px(centre))
        assertEquals(lock.px(centre), mid.px(centre))
        assertNotEquals(lock.px(corner), mid.px(corner))
    }

    /** Between lock and home the expanded lens stays centred, as in both scenes, wherever the AOD lens sits. */
    @Test
    fun lensStaysCentredBetweenLockAndHome() {
        val pose = SailLensMotion.Pose()
        val samples = listOf<() -> Unit>(
            { SailLensMotion.sample(TransitionEdge.LOCK_TO_HOME, 0.5f, 0.3f, 0.7f, 1.24f, pose) },
            { SailLensMotion.sample(TransitionEdge.HOME_TO_LOCK, 0.5f, 0.3f, 0.7f, 1.24f, pose) },
            { SailLensMotion.sampleTimeline(0.75f, 0.3f, 0.7f, 1.24f, pose) },
        )
        for (sample in samples) {
            sample()
            assertEquals(listOf(0.5f, 0.5f), listOf(pose.centerX, pose.centerY))
        }
    }

    /** On the shader path a half turn swings the photo about the pivot below the lens centre. */
    @Test
    fun lensPhotoTurnsAboutThePivotBelowTheCentre() {
        val out = renderOnHardware(400, 400) { lens(Color.RED).draw(it, 400f, 400f, flatPose(), 180f) }
        // The centre shows the photo twice the pivot (74 px) below it: the blue half.
        assertEquals(Color.BLUE, out.getPixel(200, 200))
    }

    /** A quarter turn takes the photo's top half to the left, opposite to the angle, on the shader path as on the fallback. */
    @Test
    fun lensPhotoTurnsAgainstTheAngleOnBothPaths() {
        val shader = renderOnHardware(400, 400) { lens(Color.RED).draw(it, 400f, 400f, flatPose(), 90f) }
        // A software canvas takes the fallback.
        val fallback = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        lens(Color.RED).draw(Canvas(fallback), 400f, 400f, flatPose(), 90f)
        for (frame in listOf(shader, fallback)) {
            val left = frame.getPixel(20, 200)
            assertTrue(Color.red(left) > Color.blue(left))
        }
    }

    /** On the fallback the lens shading stays on the lens while the photo turns. */
    @Test
    fun fallbackShadingStaysOnTheLens() {
        val frames = listOf(0f, 180f).map { angle ->
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).also {
                lens(Color.BLUE).draw(Canvas(it), 400f, 400f, flatPose(), angle)
            }
        }
        assertEquals(frames[0].getPixel(200, 200), frames[1].getPixel(200, 200))
    }

    /** A lens renderer over a photo whose top half is [top] and bottom half blue. */
    private fun lens(top: Int) = AodLensRenderer(RuntimeEnvironment.getApplication()).apply {
        val photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply { drawColor(top); clipRect(0, 200, 400, 400); drawColor(Color.BLUE) }
        setSource(photo, 1f)
    }

    private fun flatPose() = SailLensMotion.Pose().apply { scale = 0.5f; distortion = 0f; blur = 0f; decorAlpha = 0f }

    private fun frame(view: View): Bitmap {
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 360, 800)
        return Bitmap.createBitmap(360, 800, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun Bitmap.px(p: Pair<Int, Int>) = getPixel(p.first, p.second)
}
