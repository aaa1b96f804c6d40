/*
 * Clock placement with centers normalized 0..1 by screen size; alpha 0 hides it.
 */
package com.alvidex.liquidglass.engine

data class ClockAnchor(val centerX: Float = 0.5f, val centerY: Float = 0.5f, val scale: Float = 1f, val alpha: Float = 1f, val rotationDeg: Float = 0f)
