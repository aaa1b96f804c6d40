/*
 * Holds logging settings; every field has a default, so LogSpec() needs no arguments.
 */
package com.alvidex.liquidglass.hook.spec

data class LogSpec(
    val tag: String = "LiquidGlass",
    val throttleMs: Long = 2000L,
    val level: String = "INFO",
    val logOnChangeOnly: Boolean = true
)
