package com.alvidex.liquidglass.engine

/** A single keypoint in a [KeyframeTrack]. */
data class Keyframe(
    val t: Float,
    val value: Float,
)
