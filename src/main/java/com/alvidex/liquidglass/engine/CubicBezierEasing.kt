package com.alvidex.liquidglass.engine

/**
 * Cubic Bezier easing — the same family CSS `transition-timing-function:
 * cubic-bezier(x1, y1, x2, y2)` uses.
 *
 * The two reference points are expected to have `x1, x2 ∈ [0, 1]` (otherwise the
 * curve isn't a function of time), but `y1, y2` may lie outside `[0, 1]`: such
 * values overshoot the animation target and bounce back.
 *
 * We solve: given a target input progress t (a point on the X axis), Newton/binary
 * search the parameter u such that Bx(u) = t, then return By(u) — the Y at that
 * time.
 */
class CubicBezierEasing(
    private val x1: Float, private val y1: Float,
    private val x2: Float, private val y2: Float
) : Easing {
    override fun map(t: Float): Float {
        // Inputs at or outside the ends skip the solver and return exactly 0 or 1.
        if (t <= 0f) return 0f
        if (t >= 1f) return 1f
        // Newton-Raphson on u: Bx(u) = t
        var u = t
        var converged = false
        for (i in 0..5) {
            val x = bezier(u, x1, x2)
            val dx = derivative(u, x1, x2)
            // A near-flat slope would make the Newton step blow up, so stop here.
            if (dx < 1e-4f) break
            val next = u - (x - t) / dx
            // A step that leaves [0, 1] is rejected, and u keeps its last accepted value.
            if (next < 0f || next > 1f) break
            u = next
            converged = true
        }
        // Fall back to binary search when Newton makes no step.
        if (!converged) {
            var lo = 0f
            var hi = 1f
            u = t
            // Bx rises steadily when x1, x2 ∈ [0, 1], so x < t means the answer lies above u.
            repeat(12) {
                val x = bezier(u, x1, x2)
                if (x < t) lo = u else hi = u
                u = 0.5f * (lo + hi)
            }
        }
        // Y at the solved u may leave [0, 1] when y1 or y2 does.
        return bezier(u, y1, y2)
    }

    /** Cubic Bezier basis with P0 = 0, P3 = 1 fixed. B(u) = 3u(1-u)²p1 + 3u²(1-u)p2 + u³. */
    private fun bezier(u: Float, p1: Float, p2: Float): Float {
        val inv = 1f - u
        return 3f * inv * inv * u * p1 + 3f * inv * u * u * p2 + u * u * u
    }

    /** dB/du — used for the Newton step. */
    private fun derivative(u: Float, p1: Float, p2: Float): Float {
        val inv = 1f - u
        return 3f * inv * inv * p1 + 6f * inv * u * (p2 - p1) + 3f * u * u * (1f - p2)
    }
}
