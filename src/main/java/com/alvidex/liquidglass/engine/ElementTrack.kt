package com.alvidex.liquidglass.engine

/**
 * One animated UI element — independent keyframe tracks for each property.
 * Properties are optional (null = identity value: 0 for position and rotation,
 * 1 for scale and alpha).
 *
 * [sample] writes into a caller-owned [ElementPose] each frame instead of allocating.
 */
class ElementTrack(
    val id: String,
    val x: KeyframeTrack? = null,
    val y: KeyframeTrack? = null,
    val scale: KeyframeTrack? = null,
    val alpha: KeyframeTrack? = null,
    val rotation: KeyframeTrack? = null
) {
    /** Sample every channel at [t] into [out]. */
    fun sample(t: Float, out: ElementPose) {
        // Every field is rewritten on each call, so a pose reused across elements keeps nothing
        // from the last element sampled into it.
        out.id = id
        out.x = x?.sample(t) ?: 0f
        out.y = y?.sample(t) ?: 0f
        out.scale = scale?.sample(t) ?: 1f
        out.alpha = alpha?.sample(t) ?: 1f
        out.rotationDeg = rotation?.sample(t) ?: 0f
    }
}
