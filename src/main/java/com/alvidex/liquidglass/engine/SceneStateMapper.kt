/*
 * Maps a transition-state name to a SceneState by case-insensitive substring match. resolveEdge
 * turns two such names into a TransitionEdge and returns null when either name is unrecognized.
 */
package com.alvidex.liquidglass.engine

object SceneStateMapper {

    private val AOD_TOKENS = listOf("DOZ", "AOD", "DREAM")
    private val LOCK_TOKENS = listOf("LOCK", "OCCLUD", "BOUNCER")
    private val HOME_TOKENS = listOf("UNLOCK", "HOME", "LAUNCHER", "GONE")

    fun fromTransitionStateName(raw: String?): SceneState? {
        if (raw.isNullOrBlank()) return null
        val upper = raw.uppercase()
        // HOME 先于 LOCK 判断："UNLOCK" 同时包含 "LOCK"
        if (HOME_TOKENS.any { upper.contains(it) }) return SceneState.HOME
        // AOD is tested before LOCK, so a name that contains tokens from both groups resolves to
        // AOD.
        if (AOD_TOKENS.any { upper.contains(it) }) return SceneState.AOD
        if (LOCK_TOKENS.any { upper.contains(it) }) return SceneState.LOCK
        return null
    }

    fun resolveEdge(fromName: String?, toName: String?): TransitionEdge? {
        val from = fromTransitionStateName(fromName) ?: return null
        val to = fromTransitionStateName(toName) ?: return null
        return transitionEdgeOf(from, to)
    }
}
