package com.alvidex.liquidglass.hook.spec

/**
 * 数据通道。
 */
data class ChannelSpec(
    val type: String,
    val hookPoint: String? = null,
    val scope: String = "global",
    val order: String = "before"
)
