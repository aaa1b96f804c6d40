package com.alvidex.liquidglass.engine

/**
 * A single local-lens layer descriptor — which shape brightens how much of the
 * content.
 */
class MaskLayerConfig(
    /** Master switch. */
    var enabled: Boolean = false,
    /** The layer's shape — the only home of the CIRCLE/RECT distinction. */
    var shape: MaskShape = MaskShape.CIRCLE,
    /** Center (fraction of the screen). */
    var centerXFraction: Float = 0.5f,
    var centerYFraction: Float = 0.5f,
    var endRadiusScale: Float = 1.05f,
    var featherFraction: Float = 0.08f,
    var featherMinPx: Float = 24f,
    var featherMaxPx: Float = 160f,
    /** Radius progress that starts fading the outer part. */
    var outerFadeStart: Float = 0.35f,
    /** Size at which the outer part reaches zero alpha. */
    var outerScaleTo: Float = 1.06f,
    /** Lens-opening curve. */
    var easing: Easing = Easing.STANDARD,
)
