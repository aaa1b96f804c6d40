package com.alvidex.liquidglass.hook.spec

/**
 * 圆角策略。
 */
data class CornerSpec(
    val mode: String = "write-through",
    val adaptiveClamp: Boolean = true,
    val externalSync: Boolean = true,
    val valueDp: Float = 0f,
    val shapeClamp: String = "auto",
    val channels: List<String> = emptyList(),
    val logKey: String = "corner"
)
