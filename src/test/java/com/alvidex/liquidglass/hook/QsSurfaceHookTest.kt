/*
 * One test of the quick-settings surface hooks with qs_hide_secondary_glass on, drawing into
 * software bitmaps. The vertical seek bar's fill must stay inside its outline, so the centre is
 * filled and the corner is left clear. The icon background of a wide two-by-one tile must draw
 * nothing at all.
 */
package com.alvidex.liquidglass.hook

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.oplus.systemui.plugins.qs.customize.view.tile.OplusQSIconView
import com.oplus.systemui.plugins.qs.customize.view.tile.OplusQSResizeableTileViewTwoXOne
import com.oplus.systemui.qs.base.res.drawable.TileTransitionDrawable
import com.oplus.systemui.qs.base.seek.OplusQsVerticalSeekBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QsSurfaceHookTest {
    @Test
    fun sliderFillIsClippedToItsOutlineAndWideTileSkipsIconBackground() {
        val framework = bootSystemUi("qs_hide_secondary_glass")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // Measured and laid out at exactly 100×200 before drawing, so the outline has a size.
        val slider = OplusQsVerticalSeekBar(activity).apply { measure(exactly(100), exactly(200)); layout(0, 0, 100, 200) }
        val fill = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)
        slider.draw(Canvas(fill))
        // The centre (50,100) is filled white, while the corner pixel (3,3) lies outside the
        // rounded outline and stays transparent.
        assertEquals(Color.WHITE, fill.getPixel(50, 100))
        assertEquals(Color.TRANSPARENT, fill.getPixel(3, 3))

        val tile = OplusQSResizeableTileViewTwoXOne(activity)
        // The icon view sits inside a two-by-one tile, the case in which its background is
        // expected to be skipped.
        val icon = OplusQSIconView(activity).also(tile::addView)
        activity.setContentView(tile)
        // The icon's first child's background is the drawable under test, given 10×10 bounds.
        val background = icon.getChildAt(0).background!!.apply { setBounds(0, 0, 10, 10) }
        val iconLayer = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        // draw is invoked through the framework so the hook runs; a transparent centre means
        // nothing was painted.
        framework.invoke(TileTransitionDrawable::class.java.getDeclaredMethod("draw", Canvas::class.java), background, Canvas(iconLayer))
        assertEquals(Color.TRANSPARENT, iconLayer.getPixel(5, 5))
    }
}
