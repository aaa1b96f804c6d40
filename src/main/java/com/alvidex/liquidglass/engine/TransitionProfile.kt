package com.alvidex.liquidglass.engine

/**
 * Three-layer declaration for one edge. Unsupported layers fail individually;
 * only the corresponding parameters are withheld. Fully immutable after construction —
 * build new instances to change.
 */
class TransitionProfile(
    val scene: SceneLayerConfig = SceneLayerConfig(),
    val mask: MaskLayerConfig = MaskLayerConfig(),
    val content: ContentLayerConfig = ContentLayerConfig()
) {
    /**
     * True does not mean a layer will apply; endpoint capabilities still gate each one.
     */
    fun hasAnyLayer(): Boolean = scene.enabled || mask.enabled || content.enabled
}
