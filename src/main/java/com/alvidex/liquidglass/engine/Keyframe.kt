package com.alvidex.liquidglass.engine

/** A single keypoint in a [KeyframeTrack]. */
internal data class Keyframe(
    val t: Float,
    val value: Float,
)
