package com.alvidex.liquidglass.ui.aod

import com.alvidex.liquidglass.engine.ClockAnchor
import com.alvidex.liquidglass.engine.ElementTrack
import com.alvidex.liquidglass.engine.Keyframe
import com.alvidex.liquidglass.engine.KeyframeTrack
import com.alvidex.liquidglass.engine.SceneContract
import com.alvidex.liquidglass.engine.SceneState

/** Built-in AOD scene definitions. */
object AodSceneCatalog {
    /**
     * Starmoon tracks are keyed at u = 0, 0.5 and 1. As u rises, the moon's x climbs from 0.63 to
     * 0.85, its y and scale fall, and light rises from 0.25 to 1.
     */
    private val contract = run {
        val u0 = 0f
        val u1 = 0.5f
        val u2 = 1f
        val moon = ElementTrack(
            id = "moon",
            x = track(u0 to 0.63f, u1 to 0.78f, u2 to 0.85f),
            y = track(u0 to 0.335f, u1 to 0.23f, u2 to 0.16f),
            scale = track(u0 to 0.60f, u1 to 0.40f, u2 to 0.30f),
        )
        SceneContract(
            id = "aod.scene.starmoon",
            cameraX = track(u0 to 0.60f, u1 to 0.545f, u2 to 0.50f),
            cameraY = track(u0 to 0.56f, u1 to 0.47f, u2 to 0.38f),
            light = track(u0 to 0.25f, u1 to 0.60f, u2 to 1.00f),
            elements = listOf(moon),
        )
    }

    /**
     * Same value as the middle keyframe position u1.
     */
    private const val U_LOCK = 0.5f

    /** Clock anchor per scene state. */
    private val clockAnchors = mapOf(
        SceneState.AOD to ClockAnchor(centerX = 0.50f, centerY = 0.60f, scale = 0.85f),
        SceneState.LOCK to ClockAnchor(centerX = 0.36f, centerY = 0.155f, scale = 0.62f),
        SceneState.HOME to ClockAnchor(centerX = 0.42f, centerY = 0.105f, scale = 0.46f),
    )

    // "Sail" has no scripted tracks or elements.
    private val sailContract = SceneContract(id = "aod.scene.sail")

    /**
     * Unknown style ids return null. Both scenes share one anchor map, and only sail sets lens.
     */
    fun forStyle(styleId: String): AodSceneSpec? = when (styleId) {
        AodStyleCatalog.ID_STARMOON -> AodSceneSpec(contract, clockAnchors)
        AodStyleCatalog.ID_SAIL -> AodSceneSpec(sailContract, clockAnchors, lens = true)
        else -> null
    }

    /**
     * Each pair becomes a Keyframe(u, value), kept in argument order.
     */
    private fun track(vararg points: Pair<Float, Float>): KeyframeTrack =
        KeyframeTrack(points.map { (u, v) -> Keyframe(u, v) })
}
