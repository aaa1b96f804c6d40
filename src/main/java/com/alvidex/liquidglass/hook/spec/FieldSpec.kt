package com.alvidex.liquidglass.hook.spec

/**
 * 单字段定义：name + 可选 ownerClass + 可选 neutralValue。
 */
data class FieldSpec(
    val name: String,
    val ownerClass: String? = null,
    val neutralValue: String? = null
)
