package com.alvidex.liquidglass.engine

/**
 * A keyframe track: an ordered list of (t, value) keypoints sampled by linear
 * interpolation under a shared [Easing] curve.
 */
class KeyframeTrack(
    private val frames: List<Keyframe>,
    private val easing: Easing = Easing.LINEAR,
) {
    init {
        require(frames.isNotEmpty()) { "keyframe track must not be empty" }
        for (i in 1 until frames.size) {
            require(frames[i].t >= frames[i - 1].t) { "keyframe t must be non-decreasing" }
        }
    }

    /** Sample the value at timeline position [t] (clamped into the track range). */
    fun sample(t: Float): Float {
        // NaN is not comparable, so squash it to 0 before clamping.
        val clamped = if (t.isNaN()) 0f else t.coerceIn(0f, 1f)
        // Keypoints need not span 0..1; positions before the first or after the last keypoint hold
        // its value flat.
        if (clamped <= frames.first().t) return frames.first().value
        if (clamped >= frames.last().t) return frames.last().value
        // Find the surrounding pair.
        var i = 1
        while (i < frames.size && frames[i].t <= clamped) i++
        val a = frames[i - 1]
        val b = frames[i]
        val span = b.t - a.t
        if (span <= 0f) return b.value
        // Example: keypoints (0, 0) and (0.5, 10), position 0.25, linear: local = 0.5, result = 5.
        val local = easing.map((clamped - a.t) / span)
        return a.value + (b.value - a.value) * local
    }
}
