/*
 * Maps between scene pairs and transition edges. The from and to properties split each edge into
 * its start and destination scenes, and transitionEdgeOf does the reverse. The two directions
 * agree, so transitionEdgeOf(e.from, e.to) returns e for each of the six edges.
 */
package com.alvidex.liquidglass.engine

/** The scene a [TransitionEdge] starts from. */
public val TransitionEdge.from: SceneState
    get() = when (this) {
        TransitionEdge.AOD_TO_LOCK -> SceneState.AOD
        TransitionEdge.LOCK_TO_AOD -> SceneState.LOCK
        TransitionEdge.LOCK_TO_HOME -> SceneState.LOCK
        TransitionEdge.HOME_TO_LOCK -> SceneState.HOME
        TransitionEdge.AOD_TO_HOME -> SceneState.AOD
        TransitionEdge.HOME_TO_AOD -> SceneState.HOME
    }

/** The destination scene a [TransitionEdge] arrives at. */
public val TransitionEdge.to: SceneState
    get() = when (this) {
        TransitionEdge.AOD_TO_LOCK -> SceneState.LOCK
        TransitionEdge.LOCK_TO_AOD -> SceneState.AOD
        TransitionEdge.LOCK_TO_HOME -> SceneState.HOME
        TransitionEdge.HOME_TO_LOCK -> SceneState.LOCK
        TransitionEdge.AOD_TO_HOME -> SceneState.HOME
        TransitionEdge.HOME_TO_AOD -> SceneState.AOD
    }

/**
 * The edge leading from [from] to [to], or null when both are the same scene.
 */
public fun transitionEdgeOf(from: SceneState, to: SceneState): TransitionEdge? = when {
    // Equal scenes return null before any pair is checked, so LOCK to LOCK gives no edge.
    from == to -> null
    from == SceneState.AOD && to == SceneState.LOCK -> TransitionEdge.AOD_TO_LOCK
    from == SceneState.LOCK && to == SceneState.AOD -> TransitionEdge.LOCK_TO_AOD
    from == SceneState.LOCK && to == SceneState.HOME -> TransitionEdge.LOCK_TO_HOME
    from == SceneState.HOME && to == SceneState.LOCK -> TransitionEdge.HOME_TO_LOCK
    // Pairs not matched above fall through to HOME_TO_AOD, the one remaining ordered pair of AOD,
    // LOCK and HOME.
    from == SceneState.AOD && to == SceneState.HOME -> TransitionEdge.AOD_TO_HOME
    else -> TransitionEdge.HOME_TO_AOD
}
