/*
 * Describes how a status-bar suppression is configured, with defaults meaning no suppression.
 */
package com.alvidex.liquidglass.hook.spec

data class SuppressSpec(
    val mode: String = "none",
    val fields: List<FieldSpec> = emptyList(),
    val neutralValue: String? = null,
    val restoreInFinally: Boolean = true,
    val onlyWhen: String? = null,
)
