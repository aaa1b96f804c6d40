/*
 * Bundles an id with optional camera and light keyframe tracks plus per-element tracks.
 */
package com.alvidex.liquidglass.engine

class SceneContract(
    val id: String,
    val cameraX: KeyframeTrack? = null,
    val cameraY: KeyframeTrack? = null,
    val cameraScale: KeyframeTrack? = null,
    val cameraRotation: KeyframeTrack? = null,
    val light: KeyframeTrack? = null,
    val elements: List<ElementTrack> = emptyList(),
)
