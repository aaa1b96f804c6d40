/*
 * Mutable clock pose overwritten in place, either from a ClockAnchor or from another pose, with
 * all five fields copied each time.
 */
package com.alvidex.liquidglass.engine

class ClockPose {
    var centerX = 0.5f; var centerY = 0.5f; var scale = 1f; var alpha = 1f; var rotationDeg = 0f
    /**
     * Alpha at or below 0.001 counts as hidden, so the alpha-0 fallback anchor is invisible.
     */
    val visible: Boolean get() = alpha > 0.001f
    fun set(anchor: ClockAnchor) { centerX = anchor.centerX; centerY = anchor.centerY; scale = anchor.scale; alpha = anchor.alpha; rotationDeg = anchor.rotationDeg }
    fun copyFrom(other: ClockPose) { centerX = other.centerX; centerY = other.centerY; scale = other.scale; alpha = other.alpha; rotationDeg = other.rotationDeg }
}
