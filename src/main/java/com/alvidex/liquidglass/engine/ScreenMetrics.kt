/*
 * Screen size in pixels, with the short and long sides derived from it.
 */
package com.alvidex.liquidglass.engine

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

data class ScreenMetrics(
    val widthPx: Float,
    val heightPx: Float,
    val density: Float = 1f
) {
    val shortSide: Float get() = min(widthPx, heightPx)
    val longSide: Float get() = max(widthPx, heightPx)
    fun maxCornerDistance(centerX: Float, centerY: Float): Float {
        // Returns the distance to the farthest corner; on a 1080×2400 screen from (540, 1200) that
        // is hypot(540, 1200) ≈ 1316.
        return hypot(
            max(centerX, widthPx - centerX).toDouble(),
            max(centerY, heightPx - centerY).toDouble()
        ).toFloat()
    }
}
