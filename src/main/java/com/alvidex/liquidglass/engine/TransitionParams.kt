package com.alvidex.liquidglass.engine

/**
 * Evaluator output. Reused across evaluations: [reset] restores the defaults and
 * [copyFrom] copies another instance without allocating.
 */
class TransitionParams {
    var active: Boolean = false
    var edge: TransitionEdge? = null
    var t = 0f

    // ---- Camera (scene layer) — if unavailable, these stay at their defaults ----
    var cameraX = 0.5f
    var cameraY = 0.5f
    var cameraScale = 1f
    var cameraRotationDeg = 0f
    var light = 1f

    // ---- Mask (radial clip) ----
    var maskEnabled = false
    var maskShape: MaskShape = MaskShape.CIRCLE
    var maskCenterX = 0f   // absolute px
    var maskCenterY = 0f
    var maskRadius = 0f
    var maskFeather = 0f

    // ---- Content layer (single indivisible blend layer). srcScale is driven by the
    // mask layer; dstScale stays at identity.
    var srcAlpha = 1f
    var dstAlpha = 0f
    var srcScale = 1f
    var dstScale = 1f

    // ---- Slide (px) from source out, dst in ----
    var srcDx = 0f
    var srcDy = 0f
    var dstDx = 0f
    var dstDy = 0f

    /**
     * These values must match the field initializers; skipped layers rely on them as "untouched".
     */
    fun reset() {
        active = false
        edge = null
        t = 0f
        cameraX = 0.5f
        cameraY = 0.5f
        cameraScale = 1f
        cameraRotationDeg = 0f
        light = 1f
        maskEnabled = false
        maskShape = MaskShape.CIRCLE
        maskCenterX = 0f
        maskCenterY = 0f
        maskRadius = 0f
        maskFeather = 0f
        srcAlpha = 1f
        dstAlpha = 0f
        srcScale = 1f
        dstScale = 1f
        srcDx = 0f
        srcDy = 0f
        dstDx = 0f
        dstDy = 0f
    }

    /**
     * A field added to this class must also be added here and in reset. edge is copied by
     * reference.
     */
    fun copyFrom(other: TransitionParams) {
        active = other.active
        edge = other.edge
        t = other.t
        cameraX = other.cameraX
        cameraY = other.cameraY
        cameraScale = other.cameraScale
        cameraRotationDeg = other.cameraRotationDeg
        light = other.light
        maskEnabled = other.maskEnabled
        maskShape = other.maskShape
        maskCenterX = other.maskCenterX
        maskCenterY = other.maskCenterY
        maskRadius = other.maskRadius
        maskFeather = other.maskFeather
        srcAlpha = other.srcAlpha
        dstAlpha = other.dstAlpha
        srcScale = other.srcScale
        dstScale = other.dstScale
        srcDx = other.srcDx
        srcDy = other.srcDy
        dstDx = other.dstDx
        dstDy = other.dstDy
    }
}
