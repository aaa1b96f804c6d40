package com.alvidex.liquidglass.engine

/** Mutable per-element pose — reused every frame so [ElementTrack.sample] never allocates. */
class ElementPose(
    var id: String = "",
    var x: Float = 0f,
    var y: Float = 0f,
    var scale: Float = 1f,
    var alpha: Float = 1f,
    var rotationDeg: Float = 0f
)
