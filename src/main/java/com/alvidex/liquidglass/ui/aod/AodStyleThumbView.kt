/*
 * Draws a small preview of one AOD style on a canvas, and draws nothing until setStyle has
 * supplied a style. Each pass draws, in order: a black rounded base, then either a translucent
 * accent wash (FULL) or a half-transparent inset outline (PARTIAL), then a clock bar, and finally
 * an accent ring at the style's mask centre.
 */
package com.alvidex.liquidglass.ui.aod

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * 样式缩略图：黑底小屏，FULL 整屏染上强调色，PARTIAL 只描内框；
 * 中间一条时钟，遮罩中心处一个强调色圆环。
 */
class AodStyleThumbView(context: Context) : View(context) {
    private var style: AodStyle? = null
    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Inside apply the Paint is the nearest receiver, so style here sets the paint's drawing
     * style, not the view's field.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()

    fun setStyle(style: AodStyle) {
        this.style = style
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val s = style ?: return
        val w = width.toFloat()
        val h = height.toFloat()
        // A view that has not been laid out yet has zero size, and there is nothing to draw.
        if (w <= 0f || h <= 0f) return
        val corner = 10f * density
        rect.set(0f, 0f, w, h)
        fill.color = 0xFF000000.toInt()
        canvas.drawRoundRect(rect, corner, corner, fill)
        if (s.form == AodForm.FULL) {
            // 整屏形态：强调色约 22% 铺满。
            fill.color = (s.accent and 0x00FFFFFF) or 0x38000000
            canvas.drawRoundRect(rect, corner, corner, fill)
        } else {
            stroke.strokeWidth = density
            // Alpha 0x80 is 128 of 255, about half opacity.
            stroke.color = (s.accent and 0x00FFFFFF) or 0x80000000.toInt()
            // On a 100 × 200 view this moves each side in by 10 px horizontally and 16 px
            // vertically.
            rect.inset(w * 0.1f, h * 0.08f)
            canvas.drawRoundRect(rect, corner * 0.7f, corner * 0.7f, stroke)
        }
        // 时钟：屏幕中部一条强调色短条。
        fill.color = s.accent
        // The bar runs from 30% to 70% of the width and is 4 dp tall. At width 100 it spans 30 to
        // 70.
        rect.set(w * 0.3f, h * 0.48f, w * 0.7f, h * 0.48f + 4f * density)
        canvas.drawRoundRect(rect, 2f * density, 2f * density, fill)
        // 遮罩中心：过渡从这里展开。
        stroke.strokeWidth = 1.5f * density
        stroke.color = s.accent
        // maskCenterX and maskCenterY are fractions of the view size. The radius is 16% of the
        // width whatever the height.
        canvas.drawCircle(w * s.maskCenterX, h * s.maskCenterY, w * 0.16f, stroke)
    }
}
