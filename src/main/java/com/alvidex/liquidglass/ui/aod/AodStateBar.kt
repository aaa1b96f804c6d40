/*
 * Draws a three-station pill labelled AOD, lock and home, and turns touches into listener events.
 * A press that is lifted without sliding past the touch slop reports the station under the finger
 * through onTap. Holding still for 320 ms enters scrub mode, where horizontal position maps to a
 * 0..1 value sent through onScrubStart, onScrubMove and onScrubEnd. The pressed, moved and scrub
 * flags are shared between onTouchEvent and the delayed longPress runnable, and they decide which
 * path a gesture takes. setActive, setScrub and setScrubT let the owner drive what is drawn, and
 * setInteractive stops input.
 */
package com.alvidex.liquidglass.ui.aod

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.alvidex.liquidglass.R
import kotlin.math.abs

/**
 * The AOD → lock → home state track.
 *
 * Three stations on a frosted track: tap jumps to a station, a long-press opens a
 * finger-following scrub that slides between AOD and home as one continuous range.
 */
class AodStateBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * In every scrub callback, t runs from 0 at the track's left inner edge to 1 at its right
     * inner edge. onScrubEnd is sent both when the finger lifts and when the gesture is cancelled.
     */
    interface Listener {
        fun onTap(index: Int)
        fun onScrubStart()
        fun onScrubMove(t: Float)
        fun onScrubEnd(t: Float)
    }

    var listener: Listener? = null

    /**
     * An index into labels. setActive clamps it to 0..2, so out-of-range input highlights the
     * nearest end station.
     */
    private var activeIndex = 0
    private val labels = arrayOf(
        context.getString(R.string.settings_aod_state_aod),
        context.getString(R.string.settings_aod_state_lock),
        context.getString(R.string.settings_aod_state_home),
    )

    private val density = resources.displayMetrics.density
    private val scaled = resources.displayMetrics.scaledDensity
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT
    }
    private val rect = RectF()

    private fun dp(v: Float) = v * density
    private fun sp(v: Float) = v * scaled
    private fun r(l: Float, t: Float, ri: Float, b: Float) = rect.apply { set(l, t, ri, b) }
    private val sans = Typeface.create("sans-serif", Typeface.NORMAL)
    private val sansMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    private var downX = 0f
    private var pressed = false
    private var scrub = false
    private var scrubT = 0f
    private var moved = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var interactive = true

    /**
     * The checks re-verify the gesture state when the delayed post fires, so a press that has
     * slid, lifted or been disabled does not start a scrub.
     */
    private val longPress = Runnable {
        if (pressed && !moved && !scrub && interactive) {
            scrub = true
            invalidate()
            listener?.onScrubStart()
        }
    }

    fun setActive(index: Int) {
        activeIndex = index.coerceIn(0, 2)
        invalidate()
    }

    /** Enables or disables touch handling; disabling cancels any pending press or scrub. */
    fun setInteractive(value: Boolean) {
        if (interactive == value) return
        interactive = value
        // Clears pressed and scrub without calling onScrubEnd, so an owner that disables the bar
        // mid-scrub gets no end event from it.
        if (!value) {
            removeCallbacks(longPress)
            pressed = false
            scrub = false
        }
        invalidate()
    }

    /** Sets the scrub state and position from outside. Renders only while scrubbing. */
    fun setScrub(active: Boolean, t: Float) {
        scrub = active
        scrubT = t.coerceIn(0f, 1f)
        invalidate()
    }

    fun setScrubT(t: Float) {
        scrubT = t.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        val pad = dp(3f)
        val trackR = h / 2f
        // Three equal cells span the width inside the 3 dp padding, and label i is centred at pad
        // + cellW * (i + 0.5). For example, a width of 300 px at density 1 gives cellW 98, so the
        // centres fall at 52, 150 and 248.
        val cellW = (w - pad * 2) / 3f

        // Frosted track.
        fill.style = Paint.Style.FILL
        fill.shader = null
        fill.color = 0x33B2B2B2
        canvas.drawRoundRect(r(0f, 0f, w, h), trackR, trackR, fill)

        // Scrub fill — a translucent capsule from the track start to the scrub position.
        if (scrub) {
            // Uses the same pad + trackLen * scrubT mapping as onTouchEvent, so the capsule ends
            // under the finger.
            val kr = pad + (w - pad * 2) * scrubT
            fill.color = 0x2EFFFFFF
            canvas.drawRoundRect(r(pad, pad, kr, h - pad), h / 2f - pad, h / 2f - pad, fill)
        }

        // Stations. Active one is medium weight, larger and brighter; inactive dimmer.
        for (i in 0..2) {
            val active = i == activeIndex
            text.typeface = if (active) sansMedium else sans
            text.textSize = sp(if (active) 18f else 14f)
            text.letterSpacing = 0.02f
            text.color = if (active) 0xFFFFFFFF.toInt() else 0x66FFFFFF
            // Vertically centre the baseline within the short track.
            val fm = text.fontMetrics
            // Ascent is negative, so subtracting the mean of ascent and descent centres the glyph
            // box on h/2 rather than placing the baseline there.
            val baseline = h / 2f - (fm.ascent + fm.descent) / 2f
            canvas.drawText(labels[i], pad + cellW * (i + 0.5f), baseline, text)
        }

        // Scrub position marker.
        if (scrub) {
            val px = pad + (w - pad * 2) * scrubT
            fill.color = 0xF2FFFFFF.toInt()
            canvas.drawRoundRect(
                r(px - dp(1.2f), h / 2f - dp(10f), px + dp(1.2f), h / 2f + dp(10f)),
                dp(1.2f), dp(1.2f), fill,
            )
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!interactive) return false
        val x = event.x
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressed = true
                moved = false
                downX = x
                // Keep ancestors from intercepting the gesture.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The long-press fires after 320 ms unless a move past the slop, a lift, a cancel
                // or a detach removes it first.
                postDelayed(longPress, 320L)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!pressed) return false
                // Once scrubbing has started, sideways motion no longer counts as moved; the
                // finger drives scrubT instead.
                if (!scrub && abs(x - downX) > touchSlop) {
                    removeCallbacks(longPress)
                    moved = true
                }
                if (scrub) {
                    val pad = dp(3f)
                    val trackLen = width - pad * 2
                    // With a width of 300 at density 1, pad is 3 and trackLen is 294. A touch at x
                    // = 150 yields t = 0.5, and any x beyond either end clamps to 0 or 1.
                    scrubT = ((x - pad) / trackLen).coerceIn(0f, 1f)
                    listener?.onScrubMove(scrubT)
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPress)
                if (!pressed) return false
                pressed = false
                // Let ancestors intercept again.
                parent?.requestDisallowInterceptTouchEvent(false)
                if (scrub) {
                    scrub = false
                    listener?.onScrubEnd(scrubT)
                    invalidate()
                } else if (!moved) {
                    val pad = dp(3f)
                    // Maps x to a cell. With a width of 300 at density 1, cellW is 98, so x = 200
                    // gives (197 / 98).toInt() = 2, the home station. The clamp puts touches in
                    // the padding onto stations 0 and 2.
                    val idx = ((x - pad) / ((width - pad * 2) / 3f)).toInt().coerceIn(0, 2)
                    listener?.onTap(idx)
                    // Report the click for accessibility.
                    performClick()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPress)
                pressed = false
                parent?.requestDisallowInterceptTouchEvent(false)
                if (scrub) {
                    // A cancel still ends an active scrub with its last position, so a scrub
                    // started here always gets its onScrubEnd.
                    val t = scrubT
                    scrub = false
                    listener?.onScrubEnd(t)
                    invalidate()
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        // The tap itself is reported to the listener in onTouchEvent.
        return true
    }

    override fun onDetachedFromWindow() {
        // Drops any pending long-press so it cannot fire after the view has left the window.
        removeCallbacks(longPress)
        super.onDetachedFromWindow()
    }
}
