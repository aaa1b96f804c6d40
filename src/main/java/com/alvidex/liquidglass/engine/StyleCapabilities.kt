/*
 * Style flags for scene continuity, masking and crossfade; only crossfade defaults to on.
 */
package com.alvidex.liquidglass.engine

data class StyleCapabilities(
    val sceneContinuous: Boolean = false,
    val mask: Boolean = false,
    val crossfade: Boolean = true
)
