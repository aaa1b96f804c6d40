/*
 * Eases t by the step response of a unit-mass spring over durationMs, using the underdamped form
 * below ratio 0.999 and the critically damped form otherwise. It returns exactly 0 and 1 at the
 * ends.
 */
package com.alvidex.liquidglass.engine

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

class SpringEasing(
    private val stiffness: Float,
    private val dampingRatio: Float,
    private val durationMs: Float
) : Easing {
    override fun map(t: Float): Float {
        val tc = t.coerceIn(0f, 1f).toDouble()
        if (tc <= 0.0) return 0f
        if (tc >= 1.0) return 1f
        // Stiffness 100 gives omegaN = 10 rad/s; zeta is floored at 0.01, and the result is
        // floored at 0, but underdamped overshoot above 1 is kept.
        val omegaN = sqrt(stiffness.toDouble())
        val zeta = dampingRatio.toDouble().coerceAtLeast(0.01)
        val tReal = (durationMs / 1000.0) * tc
        val pos: Double = if (zeta < 0.999) {
            val omegaD = omegaN * sqrt(1.0 - zeta * zeta)
            val env = exp(-zeta * omegaN * tReal)
            1.0 - env * (cos(omegaD * tReal) + (zeta * omegaN / omegaD) * sin(omegaD * tReal))
        } else {
            val env = exp(-omegaN * tReal)
            1.0 - env * (1.0 + omegaN * tReal)
        }
        return pos.toFloat().coerceAtLeast(0f)
    }
}
