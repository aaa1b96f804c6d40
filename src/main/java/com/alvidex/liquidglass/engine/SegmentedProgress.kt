/*
 * Splits the direct AOD↔HOME edges into two legs through LOCK and rescales progress for each leg.
 * All other edges pass through with t clamped and NaN read as 0, written into the caller's
 * SegmentSample.
 */
package com.alvidex.liquidglass.engine

class SegmentedProgress(
    private val split: Float = 0.5f
) {
    private val s = split.coerceIn(0.01f, 0.99f)

    fun sample(edge: TransitionEdge, t: Float, out: SegmentSample): SegmentSample {
        val pClamped = if (t.isNaN()) 0f else t.coerceIn(0f, 1f)
        out.t = pClamped
        out.edge = edge

        when (edge) {
            TransitionEdge.AOD_TO_HOME, TransitionEdge.HOME_TO_AOD -> {
                if (pClamped < s) {
                    out.edge = if (edge == TransitionEdge.AOD_TO_HOME) TransitionEdge.AOD_TO_LOCK else TransitionEdge.HOME_TO_LOCK
                    // With split 0.5, AOD_TO_HOME at t = 0.3 becomes AOD_TO_LOCK at 0.6; clamping
                    // s keeps both divisors nonzero.
                    out.t = pClamped / s
                } else {
                    out.edge = if (edge == TransitionEdge.AOD_TO_HOME) TransitionEdge.LOCK_TO_HOME else TransitionEdge.LOCK_TO_AOD
                    out.t = (pClamped - s) / (1f - s)
                }
            }
            else -> Unit
        }
        return out
    }
}
