package com.alvidex.liquidglass.engine

/**
 * A single Renderer content layer described by a mutable config.
 */
class ContentLayerConfig(
    var enabled: Boolean = true,
    var easing: Easing = Easing.STANDARD,
    var direction: SlideDirection = SlideDirection.NONE,
    var slideFraction: Float = 0f
)
