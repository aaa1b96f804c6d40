package com.alvidex.liquidglass.hook.spec

/**
 * 三类不同语义的兜底，不得合并。
 */
data class FallbackSpec(
    val onException: String = "proceed",
    val onMatchFail: String = "proceed",
    val onReflectFail: String = "disableSpec"
)
