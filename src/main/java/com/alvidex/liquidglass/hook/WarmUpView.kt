package com.alvidex.liquidglass.hook

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

// Draws a single 1x1 rect with the given paint.
private class WarmUpView(context: Context, private val paint: Paint) : View(context) {
    /**
     * One pixel drawn with the caller's paint, at minimal cost.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, 1f, 1f, paint)
    }
}
