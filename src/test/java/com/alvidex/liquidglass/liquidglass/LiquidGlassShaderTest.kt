/*
 * Draws the liquid glass shader over a striped backdrop on a hardware canvas and compares the
 * output with the backdrop pixel by pixel. The glass must change most of its rounded region and
 * leave every pixel outside it untouched.
 */
package com.alvidex.liquidglass.liquidglass

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.alvidex.liquidglass.renderOnHardware
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiquidGlassShaderTest {
    @Test
    fun glassOverBackdropChangesRegionOnly() {
        // 条纹背板：折射与模糊都会改动区域内像素
        val backdrop = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888)
        val stripe = Paint()
        // Eight-pixel stripes alternate red and blue, giving 25 stripes across the 200 px width,
        // so any shift or blur shows up as a colour change.
        for (x in 0 until 200 step 8) {
            stripe.color = if ((x / 8) % 2 == 0) Color.rgb(200, 40, 40) else Color.rgb(30, 60, 220)
            Canvas(backdrop).drawRect(x.toFloat(), 0f, x + 8f, 160f, stripe)
        }
        val region = RectF(40f, 30f, 160f, 130f)
        // RuntimeShader 只能走硬件画布
        val out = renderOnHardware(200, 160) { canvas ->
            canvas.drawBitmap(backdrop, 0f, 0f, null)
            // Params take the region's own size, 120×100, with a 24 px corner radius.
            LiquidGlassShader.draw(canvas, backdrop, 1f, region, region.left, region.top,
                LiquidGlassShader.Params(region.width(), region.height(), cornerRadius = 24f))
        }
        // Also checks that the tier LowResTier picks for 13f yields a shader for this backdrop and
        // region.
        assertNotNull(LowResTier.tierShaderOf(backdrop, region, LowResTier.tierOf(13f)))
        var inside = 0
        var changed = 0
        for (y in 0 until 160) for (x in 0 until 200) {
            val same = out.getPixel(x, y) == backdrop.getPixel(x, y)
            // Pixel centres are tested, so the 120×100 region holds 12,000 pixels, and every pixel
            // outside it must match the backdrop exactly.
            if (region.contains(x + 0.5f, y + 0.5f)) { inside++; if (!same) changed++ } else assertTrue("outside ($x,$y)", same)
        }
        // More than nine tenths of the region must differ, for example over 10,800 of 12,000
        // pixels; the corners cut off by the 24 px radius fall in the unchanged rest.
        assertTrue("changed $changed of $inside", changed > inside * 9 / 10)
        // 圆角外（区域角上）保持背板
        assertEquals(backdrop.getPixel(40, 30), out.getPixel(40, 30))
    }
}
