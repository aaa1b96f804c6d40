/*
 * Mutable layer settings: disabled, no contract, STANDARD easing by default.
 */
package com.alvidex.liquidglass.engine

class SceneLayerConfig(
    var enabled: Boolean = false,
    var contract: SceneContract? = null,
    var easing: Easing = Easing.STANDARD,
)
