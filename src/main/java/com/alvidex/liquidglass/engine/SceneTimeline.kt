/*
 * Places AOD, LOCK and HOME on one 0..1 axis and turns an edge plus eased progress into a position
 * u on it. edgeAt and localT split a single 0..1 progress p at LOCK into a half-edge and that
 * half's local progress.
 */
package com.alvidex.liquidglass.engine

// ============================================================
// SceneTimeline —— 状态锚点统一坐标
//
// 把 AOD/LOCK/HOME 三个主屏态映射到 [0..1] 的统一时间轴：
//   AOD = 0.0  · LOCK = 0.5  · HOME = 1.0
//
// 边包络：
//   - 正向边（AOD→LOCK / LOCK→HOME / AOD→HOME）：
//     u 从起点锚点随 easing(t) 走向终点锚点。
//   - 反向边（LOCK→AOD / HOME→LOCK / HOME→AOD）：
//     u 以 (1 - easing(t)) 在同一区间内表示。
//   - STAY（edge == null）→ u = anchor(状态)，状态内不动。
// ============================================================

object SceneTimeline {

    const val AOD: Float = 0f
    const val LOCK: Float = 0.5f
    const val HOME: Float = 1f

    /** 状态锚点。 */
    fun anchor(state: SceneState): Float = when (state) {
        SceneState.AOD -> AOD
        SceneState.LOCK -> LOCK
        SceneState.HOME -> HOME
    }

    /**
     * (edge, t, easing) → u ∈ [0..1]。
     * - edge == null（STAY）：u = anchor(state) 常数。
     * - edge 反向：u = 对应区间起点 + (1 - easing(t)) × 区间长度。
     */
    fun uOf(
        edge: TransitionEdge?,
        t: Float,
        state: SceneState,
        easing: Easing = Easing.STANDARD
    ): Float {
        if (edge == null) return anchor(state)
        // t is clamped to 0..1 before easing, and state is read only on the STAY path above.
        val tClamped = t.coerceIn(0f, 1f)
        val e = easing.map(tClamped)
        return when (edge) {
            TransitionEdge.AOD_TO_LOCK -> 0f + e * (LOCK - AOD)
            TransitionEdge.LOCK_TO_HOME -> LOCK + e * (HOME - LOCK)
            TransitionEdge.AOD_TO_HOME -> AOD + e * (HOME - AOD)
            // Reverse edges start at the upper anchor and end at the lower one; for example,
            // HOME_TO_LOCK with e = 0.25 gives 0.5 + 0.75 × 0.5 = 0.875.
            TransitionEdge.LOCK_TO_AOD -> AOD + (1f - e) * (LOCK - AOD)
            TransitionEdge.HOME_TO_LOCK -> LOCK + (1f - e) * (HOME - LOCK)
            TransitionEdge.HOME_TO_AOD -> AOD + (1f - e) * (HOME - AOD)
        }
    }

    /**
     * 按 p 所在半段返回边（split=0.5）：
     * - p < 0.5 → AOD_TO_LOCK
     * - p >= 0.5 → LOCK_TO_HOME
     */
    fun edgeAt(p: Float): TransitionEdge =
        if (p.coerceIn(0f, 1f) < LOCK) TransitionEdge.AOD_TO_LOCK
        else TransitionEdge.LOCK_TO_HOME

    /** p 在所在半段内的局部进度（split=0.5）。 */
    fun localT(p: Float): Float {
        val tc = p.coerceIn(0f, 1f)
        // For example, p = 0.75 is in the upper half, so localT = (0.75 − 0.5) / 0.5 = 0.5; p =
        // 0.5 itself counts as the start of the upper half, giving 0.
        return if (tc < LOCK) tc / LOCK else (tc - LOCK) / (HOME - LOCK)
    }
}
