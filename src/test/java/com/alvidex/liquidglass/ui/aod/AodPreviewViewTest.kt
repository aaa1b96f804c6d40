package com.alvidex.liquidglass.ui.aod

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.alvidex.liquidglass.engine.SceneState
import com.alvidex.liquidglass.engine.TransitionEdge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

    private fun frame(view: View): Bitmap {
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 360, 800)
        return Bitmap.createBitmap(360, 800, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun Bitmap.px(p: Pair<Int, Int>) = getPixel(p.first, p.second)
}
