package com.alvidex.liquidglass.engine

/**
 * Integer pixel rectangle with derived size and center.
 */
data class WidgetRectPx(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    /**
     * No ordering is enforced; right < left yields a negative width.
     */
    val width: Int get() = right - left
    val height: Int get() = bottom - top
    /**
     * Float keeps the half pixel: left 0, right 5 gives 2.5.
     */
    val centerX: Float get() = (left + right) * 0.5f
    val centerY: Float get() = (top + bottom) * 0.5f
}
