package com.alvidex.liquidglass.hook.spec

/**
 * 着色器效果族。
 */
data class EffectSpec(
    val type: String,
    val params: Map<String, Any> = emptyMap(),
    val shaderVariant: String? = null,
    val fallbackOnError: String = "proceed"
)
