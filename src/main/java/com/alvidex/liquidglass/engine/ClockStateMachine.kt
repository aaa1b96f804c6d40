package com.alvidex.liquidglass.engine

/**
 * State machine for animated ClockRenderer transitions.
 *
 * Call [onTransition] per frame while the scene transition is running to
 * interpolate between outgoing/incoming anchors, then [endTransition] to
 * settle on the target anchor. Call [setState] for a discrete jump.
 *
 * [pose] holds the live animated values; [tick] advances the active tween.
 */
class ClockStateMachine(
    private val tuning: Tuning = Tuning(),
    private val easing: Easing = Easing.STANDARD
) {

    class Tuning(
        /** Duration of the tween when state changes. */
        val tweenMs: Long = 320,
        /** Duration of the *follow* tween when anchors change mid-state. */
        val followMs: Long = 180
    )

    /**
     * HOME starts with alpha 0, so scene changes that end on HOME fade the clock out unless a
     * caller replaces that anchor.
     */
    private val anchors = HashMap<SceneState, ClockAnchor>().apply {
        put(SceneState.AOD, ClockAnchor())
        put(SceneState.LOCK, ClockAnchor())
        put(SceneState.HOME, ClockAnchor(alpha = 0f))
    }
    private var target: ClockAnchor? = null
    /**
     * Snapshot of the pose when the current tween began. tick() interpolates from here, not from
     * the live pose, so each frame's progress does not compound.
     */
    private val start = ClockPose()

    private var tweenStartMs = 0L
    private var tweenDurationMs = 0L

    /** Live pose, valid after the most recent [tick] / [onTransition] call. */
    val pose = ClockPose()

    var currentState: SceneState? = null
        private set

    var transitionEdge: TransitionEdge? = null
        private set

    /**
     * A state with no stored anchor falls back to a fresh default anchor instead of null.
     */
    fun anchorOf(state: SceneState): ClockAnchor = anchors[state] ?: ClockAnchor()

    fun setAnchor(state: SceneState, anchor: ClockAnchor, nowMs: Long, follow: Boolean = true) {
        anchors[state] = anchor
        // Only re-tween when the changed anchor belongs to the state on screen and no scene
        // transition is driving the pose. Otherwise the new anchor shows up at the next setState,
        // transition or timeline frame.
        if (follow && transitionEdge == null && currentState == state) {
            startTween(anchor, nowMs, tuning.followMs)
        }
    }

    fun snapTo(state: SceneState, nowMs: Long) {
        currentState = state
        transitionEdge = null
        target = null
        pose.set(anchorOf(state))
        tweenStartMs = nowMs
        tweenDurationMs = 0
    }

    fun setState(state: SceneState, nowMs: Long, animate: Boolean = true) {
        currentState = state
        // Clearing the edge lets later setAnchor calls start follow tweens again.
        transitionEdge = null
        val anchor = anchorOf(state)
        if (animate) {
            startTween(anchor, nowMs, tuning.tweenMs)
        } else {
            target = null
            pose.set(anchor)
        }
    }

    fun onTransition(edge: TransitionEdge, t: Float) {
        onTransition(edge, t, easing)
    }

    /**
     * Interpolate directly between the outgoing / incoming anchor poses.
     * [t] is clamped to [0, 1] and mapped through [curve] before interpolating.
     * Call per frame until transition ends, then [endTransition].
     */
    fun onTransition(edge: TransitionEdge, t: Float, curve: Easing) {
        transitionEdge = edge
        // Dropping the tween target stops tick() from overwriting this scrubbed pose with an older
        // tween.
        target = null
        val from = anchorOf(edge.from)
        val to = anchorOf(edge.to)
        val p = curve.map(t.coerceIn(0f, 1f))
        pose.centerX = lerp(from.centerX, to.centerX, p)
        pose.centerY = lerp(from.centerY, to.centerY, p)
        pose.scale = lerp(from.scale, to.scale, p)
        pose.alpha = lerp(from.alpha, to.alpha, p)
        pose.rotationDeg = lerp(from.rotationDeg, to.rotationDeg, p)
    }

    /**
     * Drive the AOD↔LOCK↔HOME pipeline from one scalar [u].
     * The three scene anchors form one curve: u ≤ 0.5 walks AOD→LOCK,
     * u > 0.5 walks LOCK→HOME.
     */
    fun onTimeline(u: Float) {
        transitionEdge = null
        target = null
        // For example, u = 0.25 gives AOD→LOCK at p = 0.5, u = 0.75 gives LOCK→HOME at p = 0.5,
        // and u = 0.5 lands exactly on LOCK.
        val v = u.coerceIn(0f, 1f)
        if (v <= 0.5f) {
            blend(anchorOf(SceneState.AOD), anchorOf(SceneState.LOCK), v / 0.5f)
        } else {
            blend(anchorOf(SceneState.LOCK), anchorOf(SceneState.HOME), (v - 0.5f) / 0.5f)
        }
    }

    private fun blend(from: ClockAnchor, to: ClockAnchor, p: Float) {
        pose.centerX = lerp(from.centerX, to.centerX, p)
        pose.centerY = lerp(from.centerY, to.centerY, p)
        pose.scale = lerp(from.scale, to.scale, p)
        pose.alpha = lerp(from.alpha, to.alpha, p)
        pose.rotationDeg = lerp(from.rotationDeg, to.rotationDeg, p)
    }

    /** Finish an ongoing transition and settle on [currentState]'s anchor. */
    fun endTransition(nowMs: Long, animate: Boolean = true) {
        transitionEdge = null
        // With no state yet there is nothing to settle on, but the edge is still cleared.
        val s = currentState ?: return
        if (animate) {
            startTween(anchorOf(s), nowMs, tuning.tweenMs)
        } else {
            pose.set(anchorOf(s))
        }
    }

    /**
     * Advance the active tween. Returns the current animated [pose].
     * Safe to call every frame; no-op when idle.
     */
    fun tick(nowMs: Long): ClockPose {
        val tAnchor = target ?: return pose
        // A zero or negative duration jumps straight to the target on the next tick.
        if (tweenDurationMs <= 0) {
            pose.set(tAnchor)
            target = null
            return pose
        }
        // For example, start 1000, duration 320 and now 1160 give raw 0.5. Clamping keeps late
        // frames from running past the end of the curve.
        val raw = ((nowMs - tweenStartMs).toFloat() / tweenDurationMs).coerceIn(0f, 1f)
        val p = easing.map(raw)
        pose.centerX = lerp(start.centerX, tAnchor.centerX, p)
        pose.centerY = lerp(start.centerY, tAnchor.centerY, p)
        pose.scale = lerp(start.scale, tAnchor.scale, p)
        pose.alpha = lerp(start.alpha, tAnchor.alpha, p)
        pose.rotationDeg = lerp(start.rotationDeg, tAnchor.rotationDeg, p)
        // The final frame writes the exact target pose before the tween is cleared.
        if (raw >= 1f) target = null
        return pose
    }

    /** True while a tween is in flight (useful for caller pacing). */
    val animating: Boolean get() = target != null

    /** Cancel any active tween and keep [pose]'s current value. */
    fun cancel(nowMs: Long) {
        target = null
        tweenStartMs = nowMs
        tweenDurationMs = 0
    }

    private fun startTween(anchor: ClockAnchor, nowMs: Long, durationMs: Long) {
        // Copying the live pose means retargeting mid-tween continues from where the clock is now,
        // with no jump.
        start.copyFrom(pose)
        target = anchor
        tweenStartMs = nowMs
        tweenDurationMs = durationMs
    }

    companion object {
        /**
         * Not clamped, so an easing that overshoots carries the pose past the target.
         */
        private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
    }
}
