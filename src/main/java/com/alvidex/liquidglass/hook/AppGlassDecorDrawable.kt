/*
 * Draws a thin white rounded-rectangle outline whose alpha varies around the shape, strongest at
 * the top and weakest at the bottom. onBoundsChange builds the inset rect and a sweep-gradient
 * shader centred on it, and draw only strokes that rect, so nothing appears until bounds are set.
 * Alpha and colour-filter calls are ignored.
 */
package com.alvidex.liquidglass.hook

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import kotlin.math.max
import kotlin.math.min

class AppGlassDecorDrawable(density: Float) : Drawable() {
    private val radiusPx: Float = RADIUS_DP * density
    private val rect = RectF()
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The stroke is clamped to at least 1px on low-density screens.
        strokeWidth = max(density * STROKE_DP, 1f)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Half the stroke keeps the centred stroke inside the bounds, plus a 1px margin, so a
        // 2.5px stroke gives a 2.25px inset.
        val inset = rimPaint.strokeWidth / 2f + 1f
        rect.set(
            bounds.left + inset,
            bounds.top + inset,
            bounds.right - inset,
            bounds.bottom - inset
        )
        // Bounds narrower than twice the inset leave an empty rect, and draw then paints nothing.
        if (rect.isEmpty) {
            rimPaint.shader = null
            return
        }
        // Stops start at the right edge and run clockwise, so 0.25 is the bottom and 0.75 the top,
        // and the equal end colours hide the seam.
        rimPaint.shader = SweepGradient(
            rect.centerX(),
            rect.centerY(),
            intArrayOf(
                Color.argb(RIM_SIDE, WHITE, WHITE, WHITE),
                Color.argb(RIM_BOTTOM_CORNER, WHITE, WHITE, WHITE),
                Color.argb(RIM_BOTTOM, WHITE, WHITE, WHITE),
                Color.argb(RIM_BOTTOM_CORNER, WHITE, WHITE, WHITE),
                Color.argb(RIM_SIDE, WHITE, WHITE, WHITE),
                Color.argb(RIM_TOP_CORNER, WHITE, WHITE, WHITE),
                Color.argb(RIM_TOP, WHITE, WHITE, WHITE),
                Color.argb(RIM_TOP_CORNER, WHITE, WHITE, WHITE),
                Color.argb(RIM_SIDE, WHITE, WHITE, WHITE)
            ),
            floatArrayOf(0f, 0.125f, 0.25f, 0.375f, 0.5f, 0.625f, 0.75f, 0.875f, 1f)
        )
    }

    override fun draw(canvas: Canvas) {
        if (rect.isEmpty) return
        // The radius is capped at half the shorter side, so a 30px-tall rect at density 3 uses
        // 15px, not 72px.
        val r = min(radiusPx, min(rect.width(), rect.height()) / 2f)
        canvas.drawRoundRect(rect, r, r, rimPaint)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        private const val RADIUS_DP = 24f
        private const val STROKE_DP = 1.25f
        private const val WHITE = 255
        private const val RIM_SIDE = 48
        private const val RIM_TOP_CORNER = 64
        private const val RIM_TOP = 74
        private const val RIM_BOTTOM_CORNER = 32
        private const val RIM_BOTTOM = 24
    }
}
