/*
 * Computes the lens pose for the AOD, LOCK and HOME scenes and for the six transitions between
 * them, writing into a caller-owned Pose. Each sample resets the pose to AOD resting values, then
 * overwrites what the state or edge changes. sampleTimeline turns one global progress into an edge
 * and local progress via SceneTimeline, and spin advances the rotation angle between frames.
 */
package com.alvidex.liquidglass.engine

object SailLensMotion {
    const val REFERENCE_WIDTH = 1080f
    const val PIVOT_PX = 200f
    /**
     * RADIUS, DISTORTION, BLUR and DECOR_ALPHA are the AOD resting values; transitions interpolate
     * between them and the expanded, centered values.
     */
    const val RADIUS = 0.22f
    const val DISTORTION = 9f
    const val BLUR = 22f
    const val DECOR_ALPHA = 1f
    private const val LOCK_SCALE = 1.24f
    fun expandedScale(heightOverWidth: Float): Float =
        if (kotlin.math.abs(heightOverWidth - 2.33f) < 0.005f) 1.3f else LOCK_SCALE
    const val LOCK_ANGLE_DEG = -149f
    const val HOME_ANGLE_DEG = -360f
    const val SPIN_DEG_PER_SEC = 40f
    private const val EXIT_MS = 650f
    private const val AOD_TO_LOCK_MS = 950f
    private const val AOD_TO_HOME_MS = 1000f

    private val EASE = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
    private val EXPAND = CubicBezierEasing(0.13f, 0.04f, 0f, 1f)
    private val COLLAPSE = CubicBezierEasing(0.37f, 0.04f, 0.04f, 1f)
    private val DISTORT = CubicBezierEasing(0f, 0.5f, 0f, 1f)
    private val BLUR_OUT = CubicBezierEasing(0.17f, 0f, 0.83f, 1f)
    private val EASE_IN = CubicBezierEasing(0f, 0f, 0f, 1f)

    class Pose {
        var scale = RADIUS
        var distortion = DISTORTION
        var blur = BLUR
        var decorAlpha = DECOR_ALPHA
        var centerX = 0.5f
        var centerY = 0.5f
        var angleDeg = 0f
        var expandedScale = LOCK_SCALE

        // expandedScale is not reset here, so every sampler sets it after calling reset.
        fun reset() {
            scale = RADIUS
            distortion = DISTORTION
            blur = BLUR
            decorAlpha = DECOR_ALPHA
            centerX = 0.5f
            centerY = 0.5f
            angleDeg = 0f
        }
    }

    /**
     * AOD keeps the resting values at the given center; LOCK and HOME differ only in blur, 0
     * versus 16, and angle.
     */
    fun sampleStatic(state: SceneState, aodX: Float, aodY: Float, expanded: Float, out: Pose) {
        out.reset()
        out.expandedScale = expanded
        out.centerX = aodX
        out.centerY = aodY
        when (state) {
            SceneState.AOD -> Unit
            SceneState.LOCK -> {
                out.scale = expanded
                out.distortion = 0f
                out.decorAlpha = 0f
                out.blur = 0f
                out.centerX = 0.5f
                out.centerY = 0.5f
                out.angleDeg = LOCK_ANGLE_DEG
            }
            SceneState.HOME -> {
                out.scale = expanded
                out.distortion = 0f
                out.decorAlpha = 0f
                out.blur = 16f
                out.centerX = 0.5f
                out.centerY = 0.5f
                out.angleDeg = HOME_ANGLE_DEG
            }
        }
    }

    // Maps the overall progress onto a sub-window [0, window] of the transition; direct skips the easing curve.
    private fun progress(curve: Easing, t: Float, window: Float, direct: Boolean): Float {
        // The floor on window avoids division by zero. Example: a blur window of 183/950 ≈ 0.193
        // at t = 0.1 gives local ≈ 0.519, and from t ≈ 0.193 on the blur is fully gone.
        val local = (t / window.coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
        return if (direct) local else curve.map(local)
    }

    fun sample(edge: TransitionEdge, t: Float, aodX: Float, aodY: Float,
               expanded: Float, out: Pose, direct: Boolean = false) {
        val p = t.coerceIn(0f, 1f)
        // Fields an edge does not set keep reset values, so the AOD edges leave angleDeg at 0.
        out.reset()
        out.expandedScale = expanded
        out.centerX = aodX
        out.centerY = aodY
        when (edge) {
            TransitionEdge.AOD_TO_LOCK -> {
                // Scale and center follow the whole transition; distortion ends at 800/950 ≈
                // 0.842, blur at ≈ 0.193 and decor alpha at 33/950 ≈ 0.035 of it.
                val e = progress(EXPAND, p, 1f, direct)
                out.scale = lerp(RADIUS, expanded, e)
                out.centerX = lerp(aodX, 0.5f, e)
                out.centerY = lerp(aodY, 0.5f, e)
                out.distortion = lerp(DISTORTION, 0f, progress(DISTORT, p, 800f / AOD_TO_LOCK_MS, direct))
                out.blur = lerp(BLUR, 0f, progress(EASE, p, 183f / AOD_TO_LOCK_MS, direct))
                out.decorAlpha = lerp(DECOR_ALPHA, 0f, progress(EASE, p, 33f / AOD_TO_LOCK_MS, direct))
            }
            TransitionEdge.AOD_TO_HOME -> {
                // Same shape as AOD_TO_LOCK, but with EASE_IN and a distortion window of 0.9.
                val e = progress(EASE_IN, p, 1f, direct)
                out.scale = lerp(RADIUS, expanded, e)
                out.centerX = lerp(aodX, 0.5f, e)
                out.centerY = lerp(aodY, 0.5f, e)
                out.distortion = lerp(DISTORTION, 0f, progress(DISTORT, p, 900f / AOD_TO_HOME_MS, direct))
                out.blur = lerp(BLUR, 0f, progress(EASE, p, 183f / AOD_TO_HOME_MS, direct))
                out.decorAlpha = lerp(DECOR_ALPHA, 0f, progress(EASE, p, 33f / AOD_TO_HOME_MS, direct))
            }
            TransitionEdge.LOCK_TO_AOD -> {
                // Collapse edges animate every field across the full range in reverse.
                val e = progress(COLLAPSE, p, 1f, direct)
                out.scale = lerp(expanded, RADIUS, e)
                out.centerX = lerp(0.5f, aodX, e)
                out.centerY = lerp(0.5f, aodY, e)
                out.distortion = lerp(0f, DISTORTION, progress(EASE, p, 1f, direct))
                out.blur = lerp(0f, BLUR, progress(BLUR_OUT, p, 1f, direct))
                out.decorAlpha = lerp(0f, DECOR_ALPHA, progress(EASE, p, 1f, direct))
            }
            TransitionEdge.HOME_TO_AOD -> {
                val e = progress(COLLAPSE, p, 1f, direct)
                out.scale = lerp(expanded, RADIUS, e)
                out.centerX = lerp(0.5f, aodX, e)
                out.centerY = lerp(0.5f, aodY, e)
                out.distortion = lerp(0f, DISTORTION, progress(EASE, p, 1f, direct))
                // Blur starts at 16 to match the static HOME pose.
                out.blur = lerp(16f, BLUR, progress(BLUR_OUT, p, 1f, direct))
                out.decorAlpha = lerp(0f, DECOR_ALPHA, progress(EASE, p, 1f, direct))
            }
            TransitionEdge.LOCK_TO_HOME -> {
                // Only blur animates; angle snaps to HOME at once.
                out.scale = expanded
                out.distortion = 0f
                out.decorAlpha = 0f
                out.blur = lerp(0f, 16f, progress(EASE, p, 1f, direct))
                out.centerX = 0.5f
                out.centerY = 0.5f
                out.angleDeg = HOME_ANGLE_DEG
            }
            TransitionEdge.HOME_TO_LOCK -> {
                out.scale = expanded
                out.distortion = 0f
                out.decorAlpha = 0f
                out.blur = lerp(16f, 0f, progress(EASE, p, 1f, direct))
                out.centerX = 0.5f
                out.centerY = 0.5f
                out.angleDeg = LOCK_ANGLE_DEG
            }
        }
    }

    fun sampleTimeline(u: Float, aodX: Float, aodY: Float, expanded: Float, out: Pose) {
        val uc = u.coerceIn(0f, 1f)
        // Direct mode bypasses the easing curves but keeps each field's sub-window, so progress
        // within a window is linear.
        sample(
            edge = SceneTimeline.edgeAt(uc),
            t = SceneTimeline.localT(uc),
            aodX = aodX, aodY = aodY, expanded = expanded,
            out = out, direct = true,
        )
    }

    /**
     * Not clamped; progress keeps t within 0 to 1.
     */
    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    fun spin(angleDeg: Float, deltaSeconds: Float, speed: Float = 1f): Float {
        // Rotation is clockwise in negative degrees: at speed 1 and 0.5 s, -350 moves to -370 and
        // wraps to -10; exactly -360 wraps to 0.
        val step = SPIN_DEG_PER_SEC * deltaSeconds * speed
        val next = angleDeg - step
        return if (next <= -360f) next + 360f else next
    }
}
