/*
 * Draws a pill-shaped switch by hand: a 52×32 dp track pinned to the right padding edge, the label
 * text clipped to the space left of it, and a thumb that slides, widens and whitens as animT runs
 * from 0 to 1. setChecked drives animT through a 180 ms animator that invalidates on every frame,
 * and onDraw reads animT and isChecked each pass. onDetachedFromWindow cancels any running
 * animator. onMeasure guarantees the height the track needs.
 */
package com.alvidex.liquidglass.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.Switch
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.alvidex.liquidglass.R

class LgSwitch @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.switchStyle
) : Switch(context, attrs, defStyleAttr) {

    private val d = resources.displayMetrics.density
    private val cTrackOff = context.getColor(R.color.lg_track_off)
    private val cStroke = context.getColor(R.color.lg_sw_stroke)
    private val cThumbOff = context.getColor(R.color.lg_thumb_off)
    private val cBlued = context.getColor(R.color.lg_blued)

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val rect = RectF()

    /**
     * 0 is fully off and 1 is fully on, with fractional values mid-animation; it sets the thumb's
     * position, its width and its colour blend. It starts from isChecked, since the super
     * constructor's setChecked (a switch checked in XML) runs before this initializer.
     */
    private var animT = if (isChecked) 1f else 0f
    private var animator: ValueAnimator? = null

    override fun setChecked(checked: Boolean) {
        val was = isChecked
        super.setChecked(checked)
        // super runs first so the checked state is always stored, but an unchanged value starts no
        // animation.
        if (was == checked) return
        val target = if (checked) 1f else 0f
        // Before the first layout there is nothing visible to animate, so the thumb jumps straight
        // to its end state.
        if (!isLaidOut) { animT = target; return }
        animator?.cancel()

        // Starting from the current animT rather than 0 or 1 keeps a reversal during a running
        // animation smooth, and the cancel above stops two animators from writing animT at once.
        animator = ValueAnimator.ofFloat(animT, target).apply {
            duration = 180
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener { animT = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 32 dp equals the track height, so the track always fits between the top and bottom
        // padding.
        val minH = (32 * d).toInt() + paddingTop + paddingBottom
        if (measuredHeight < minH) {
            setMeasuredDimension(measuredWidth, minH)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val tw = 52 * d;
        val th = 32 * d;
        val hth = th / 2f
        val rightX = (width - paddingRight).toFloat()
        val left = rightX - tw
        val ty = (height - th) / 2f
        val by = ty + th

        val label = text
        if (!label.isNullOrEmpty()) {
            textPaint.textSize = textSize
            textPaint.color = currentTextColor
            val save = canvas.save()
            // Clipping to 14 dp before the track stops a long label from drawing under the switch.
            canvas.clipRect(0f, 0f, left - 14 * d, height.toFloat())
            // ascent is negative, so subtracting (ascent + descent) from the height and halving it
            // centres the glyphs vertically.
            val bl = (height - (textPaint.fontMetrics.let { it.ascent + it.descent })) / 2f
            canvas.drawText(label, 0, label.length, paddingLeft.toFloat(), bl, textPaint)
            canvas.restoreToCount(save)
        }

        trackPaint.style = Paint.Style.FILL
        trackPaint.color = if (isChecked) cBlued else cTrackOff
        rect.set(left, ty, rightX, by)
        canvas.drawRoundRect(rect, hth, hth, trackPaint)

        strokePaint.strokeWidth = 2 * d
        strokePaint.color = if (isChecked) cBlued else cStroke
        // The inset of d, half the 2 dp stroke width, keeps the stroke inside the track's filled
        // bounds.
        rect.set(left + d, ty + d, rightX - d, by - d)
        canvas.drawRoundRect(rect, hth - d, hth - d, strokePaint)

        // The thumb grows from 16 dp wide when off to 24 dp when on, while its height stays at 16
        // dp.
        val thw = (16 + 8 * animT) * d
        // At animT 0 the thumb starts 6 dp inside the track; at 1 it starts at 6 + (40 − 24) = 22
        // dp, so its right edge is at 46 dp, again 6 dp from the track's end.
        val tLeft = left + 6 * d + ((tw - 12 * d) - thw) * animT
        val cy = (ty + by) / 2f
        thumbPaint.color = blend(cThumbOff, Color.WHITE, animT)
        rect.set(tLeft, cy - 16 * d / 2, tLeft + thw, cy + 16 * d / 2)
        canvas.drawRoundRect(rect, 16 * d / 2, 16 * d / 2, thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Redrawing on down, up and cancel shows the press and the toggle at once; the result of
        // super is returned unchanged.
        val r = super.onTouchEvent(event)
        val redraw = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> true
            else -> false
        }
        if (redraw) {
            invalidate()
        }
        return r
    }

    private fun blend(a: Int, b: Int, t: Float): Int {
        // Each channel is mixed linearly; for example 0x40 towards 0xFF at t 0.5 gives 64 + (191 ×
        // 0.5).toInt() = 159.
        val f = t.coerceIn(0f, 1f)
        fun ch(shift: Int): Int {
            val av = (a shr shift) and 0xFF
            val bv = (b shr shift) and 0xFF
            return av + ((bv - av) * f).toInt()
        }
        return Color.argb(ch(24), ch(16), ch(8), ch(0))
    }
}
