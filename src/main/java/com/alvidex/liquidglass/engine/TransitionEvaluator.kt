package com.alvidex.liquidglass.engine

import kotlin.ranges.coerceIn

/**
 * Compiles a [TransitionProfile] + progress t into [TransitionParams].
 *
 * Each layer is applied only when it is enabled and both endpoints support it; a layer
 * that cannot be applied leaves its parameters untouched. If no layer applies, the
 * transition falls back to a hard cut.
 */
class TransitionEvaluator(
    private val profiles: MutableMap<TransitionEdge, TransitionProfile> = HashMap(),
    private val defaultProfile: TransitionProfile = TransitionProfile()
) {

    /**
     * Edges without their own profile share the single default instance.
     */
    fun profileOf(edge: TransitionEdge): TransitionProfile =
        profiles[edge] ?: defaultProfile

    fun setProfile(edge: TransitionEdge, profile: TransitionProfile) {
        profiles[edge] = profile
    }

    /**
     * Evaluate into [out]. [sceneOut] is a reusable camera sample; without it the scene
     * layer is skipped. [direct] bypasses the per-layer easing.
     */
    fun evaluate(
        edge: TransitionEdge,
        t: Float,
        screen: ScreenMetrics,
        srcCapabilities: StyleCapabilities,
        dstCapabilities: StyleCapabilities,
        out: TransitionParams,
        sceneOut: SceneSample? = null,
        direct: Boolean = false
    ) {
        // Clear first so any layer that returns early leaves the defaults, not values from the
        // previous frame.
        out.reset()

        val from = edge.from
        val to = edge.to
        if (from == to) return  // no transition

        // coerceIn passes NaN through, so NaN is mapped to 0 explicitly. Out-of-range values
        // clamp, e.g. 1.3 becomes 1.
        val progress = if (t.isNaN()) 0F else t.coerceIn(0f, 1f)
        // Marked active only after the same-endpoint check, so from == to leaves the reset,
        // inactive output.
        out.active = true
        out.edge = edge
        out.t = progress

        val profile = profileOf(edge)
        var any = false

        // ---- Content layer (crossfade / slide) ----
        if (applyContent(profile.content, progress, screen, srcCapabilities, dstCapabilities, out, direct)) {
            any = true
        }

        // ---- Mask layer ----
        if (applyMask(profile.mask, progress, screen, srcCapabilities, dstCapabilities, out, direct)) {
            any = true
        }

        // ---- Continuous-3D scene layer ----
        if (applyScene(profile.scene, progress, srcCapabilities, dstCapabilities, out, sceneOut, direct)) {
            any = true
        }

        // ---- Capability downgrade: nothing available → hard cut ----
        if (!any) {
            // Any applied layer suppresses this, even one whose output is close to a no-op.
            hardCut(progress, out)
        }
    }

    // ------------------------------------------------------------------
    // Per-layer compilation
    // ------------------------------------------------------------------

    /**
     * Content is treated as one indivisible blend layer, for crossfade (alpha) AND
     * slide (translation). Both srcAlpha/dstAlpha are set, or neither is touched. Slide
     * drives srcDx/srcDy (outgoing) and dstDx/dstDy (incoming) in opposite directions.
     */
    private fun applyContent(
        cfg: ContentLayerConfig,
        t: Float,
        screen: ScreenMetrics,
        src: StyleCapabilities,
        dst: StyleCapabilities,
        out: TransitionParams,
        immediate: Boolean = false
    ): Boolean {
        if (!cfg.enabled) return false
        if (!src.crossfade || !dst.crossfade) return false

        // Easing is per layer, so content and mask may advance at different rates for the same t.
        val p = if (immediate) t else cfg.easing.map(t)
        out.srcAlpha = 1f - p
        out.dstAlpha = p

        // Slide: dst enters from the offset side, src exits toward it.
        val w = screen.widthPx
        val h = screen.heightPx
        var dx = 0f
        var dy = 0f
        when (cfg.direction) {
            SlideDirection.LEFT -> dx = -cfg.slideFraction * w
            SlideDirection.RIGHT -> dx = +cfg.slideFraction * w
            SlideDirection.UP -> dy = -cfg.slideFraction * h
            SlideDirection.DOWN -> dy = +cfg.slideFraction * h
            SlideDirection.NONE -> Unit
        }
        // Example: RIGHT, slideFraction 0.25, width 1080 gives dx 270; at p 0.5 srcDx is 135 and
        // dstDx is 135. src travels 0→270 while dst travels 270→0.
        out.srcDx = dx * p
        out.srcDy = dy * p
        // dst starts at the offset and settles to 0.
        out.dstDx = dx * (1f - p)
        out.dstDy = dy * (1f - p)
        return true
    }

    /**
     * A mask layer can only take effect when BOTH endpoints support masking
     * (mask=true). Otherwise the transition is left to the other layers and the
     * mask is not touched.
     */
    private fun applyMask(
        cfg: MaskLayerConfig,
        t: Float,
        screen: ScreenMetrics,
        src: StyleCapabilities,
        dst: StyleCapabilities,
        out: TransitionParams,
        immediate: Boolean = false
    ): Boolean {
        if (!cfg.enabled) return false
        if (!src.mask || !dst.mask) return false

        val p = if (immediate) t else cfg.easing.map(t)
        val widthPx = screen.widthPx
        val heightPx = screen.heightPx
        // Fractions are clamped so the center always lies on the screen.
        val cx = cfg.centerXFraction.coerceIn(0f, 1f) * widthPx
        val cy = cfg.centerYFraction.coerceIn(0f, 1f) * heightPx

        val endRadius = screen.maxCornerDistance(cx, cy) * cfg.endRadiusScale
        // coerceIn throws if featherMinPx exceeds featherMaxPx. Example: short side 1080 × 0.05 =
        // 54, then clamped.
        val feather = (screen.shortSide * cfg.featherFraction)
            .coerceIn(cfg.featherMinPx, cfg.featherMaxPx)

        out.maskEnabled = true
        out.maskShape = cfg.shape
        out.maskCenterX = cx
        out.maskCenterY = cy
        out.maskRadius = endRadius * p
        out.maskFeather = feather

        // Outer layer scales from 1 toward outerScaleTo.
        out.srcScale = 1f + (cfg.outerScaleTo - 1f) * p
        // Outer alpha fade starts after outerFadeStart.
        val fadeStart = cfg.outerFadeStart.coerceIn(0f, 0.999f)
        // Example: fadeStart 0.6, p 0.8 gives x 0.5, smoothStep 0.5, alpha 0.5.
        val outerAlpha = if (p <= fadeStart) 1f else 1f - smoothStep((p - fadeStart) / (1f - fadeStart))
        out.srcAlpha = out.srcAlpha * outerAlpha
        return true
    }

    /**
     * Only emit scene camera if BOTH endpoints advertise sceneContinuous and both a
     * contract and a sample are available.
     */
    private fun applyScene(
        cfg: SceneLayerConfig,
        t: Float,
        src: StyleCapabilities,
        dst: StyleCapabilities,
        out: TransitionParams,
        sceneOut: SceneSample?,
        immediate: Boolean = false
    ): Boolean {
        if (!cfg.enabled) return false
        if (!src.sceneContinuous || !dst.sceneContinuous) return false
        // A missing contract or sample skips the layer and writes nothing, leaving the camera
        // defaults.
        val contract = cfg.contract ?: return false
        val sample = sceneOut ?: return false
        val p = if (immediate) t else cfg.easing.map(t)
        // Writes into the caller's sample in place; its fields are then copied into out.
        sample.sample(contract, p)
        out.cameraX = sample.cameraX
        out.cameraY = sample.cameraY
        out.cameraScale = sample.cameraScale
        out.cameraRotationDeg = sample.cameraRotationDeg
        out.light = sample.light
        return true
    }

    /**
     * Hard cut at full progress when no layer could be applied.
     * Only source/destination alpha are touched.
     */
    private fun hardCut(t: Float, out: TransitionParams) {
        // After clamping, the cut happens only at exactly 1; any t below keeps the source fully
        // visible.
        if (t >= 1f) {
            out.srcAlpha = 0f
            out.dstAlpha = 1f
        } else {
            out.srcAlpha = 1f
            out.dstAlpha = 0f
        }
    }

    private fun smoothStep(x: Float): Float {
        val v = x.coerceIn(0f, 1f)
        // 3v² − 2v³: 0→0, 0.5→0.5, 1→1, with zero slope at both ends.
        return v * v * (3f - 2f * v)
    }
}
