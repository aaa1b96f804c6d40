package com.alvidex.liquidglass.liquidglass

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.RenderNode
import android.media.ImageReader
import org.junit.Assert.assertEquals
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
        for (x in 0 until 200 step 8) {
            stripe.color = if ((x / 8) % 2 == 0) Color.rgb(200, 40, 40) else Color.rgb(30, 60, 220)
            Canvas(backdrop).drawRect(x.toFloat(), 0f, x + 8f, 160f, stripe)
        }
        val region = RectF(40f, 30f, 160f, 130f)
        LowResTier.prebuild(backdrop)
        val low = LowResTier.tierShaderOf(backdrop, region, LowResTier.tierOf(13f))!!
        val shader = ShaderInstancePool.pollOrCreate()
        LiquidGlassShader.setUniforms(
            shader, LiquidGlassShader.Params(region.width(), region.height(), cornerRadius = 24f),
            LiquidGlassShader.createSourceBitmapShader(backdrop), low.shader, region, low.lowResSrcRect,
        )
        // RuntimeShader 只能走硬件画布：RenderNode → HardwareRenderer → ImageReader
        val node = RenderNode("glass").apply { setPosition(0, 0, 200, 160) }
        val canvas = node.beginRecording()
        canvas.drawBitmap(backdrop, 0f, 0f, null)
        canvas.translate(region.left, region.top)
        canvas.drawRect(0f, 0f, region.width(), region.height(), Paint().apply { this.shader = shader })
        node.endRecording()
        val reader = ImageReader.newInstance(200, 160, PixelFormat.RGBA_8888, 1)
        val renderer = HardwareRenderer().apply { setSurface(reader.surface); setContentRoot(node) }
        renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
        val plane = reader.acquireNextImage().planes[0]
        val out = Bitmap.createBitmap(plane.rowStride / 4, 160, Bitmap.Config.ARGB_8888)
        out.copyPixelsFromBuffer(plane.buffer)
        renderer.destroy(); reader.close()
        var inside = 0
        var changed = 0
        for (y in 0 until 160) for (x in 0 until 200) {
            val same = out.getPixel(x, y) == backdrop.getPixel(x, y)
            if (region.contains(x + 0.5f, y + 0.5f)) { inside++; if (!same) changed++ } else assertTrue("outside ($x,$y)", same)
        }
        assertTrue("changed $changed of $inside", changed > inside * 9 / 10)
        // 圆角外（区域角上）保持背板
        assertEquals(backdrop.getPixel(40, 30), out.getPixel(40, 30))
    }
}
