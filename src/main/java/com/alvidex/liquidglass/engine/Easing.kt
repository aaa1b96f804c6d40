package com.alvidex.liquidglass.engine

/**
 * Easing function — maps normalized time t ∈ [0, 1] to normalized progress p
 * with an arbitrary shape.
 *
 * Prefer the [CubicBezierEasing] presets or the [LINEAR] / [ACCELERATE_DECELERATE]
 * helpers for non-cubic-bezier shapes.
 */
fun interface Easing {
    /**
     * The shown implementations return 0 for t ≤ 0 and 1 for t ≥ 1. Output between those points
     * may overshoot.
     */
    fun map(t: Float): Float

    /**
     * ACCELERATE_DECELERATE example: x = 0.5 gives 0.5, and x = 0.25 gives cos(1.25π)/2 + 0.5 ≈
     * 0.146.
     */
    companion object {
        /** Identity easing, clamped to [0, 1]. */
        val LINEAR: Easing = Easing { t -> t.coerceIn(0f, 1f) }

        /** Standard motion cubic-bezier(0.2, 0, 0, 1) — default easing for transitions. */
        val STANDARD: CubicBezierEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

        /** Fast-out-slow-in cubic-bezier(0.4, 0, 0.2, 1). */
        val FAST_OUT_SLOW_IN: CubicBezierEasing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)

        /** Decelerate cubic-bezier(0, 0, 0.2, 1) — entering. */
        val DECELERATE: CubicBezierEasing = CubicBezierEasing(0f, 0f, 0.2f, 1f)

        /** Accelerate cubic-bezier(0.4, 0, 1, 1) — leaving. */
        val ACCELERATE: CubicBezierEasing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

        /** Symmetric ease-in-out along a half cosine. Kept as a closed-form easing for callers
         *  that prefer a smooth S-curve without a control-point spec. */
        val ACCELERATE_DECELERATE: Easing = Easing { t ->
            val x = t.coerceIn(0f, 1f)
            (Math.cos(Math.PI * (x + 1) ) / 2.0 + 0.5).toFloat()
        }
    }
}
