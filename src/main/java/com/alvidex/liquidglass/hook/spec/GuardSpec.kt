package com.alvidex.liquidglass.hook.spec

/**
 * 守卫配置。
 */
data class GuardSpec(
    val legacyPosteffect: Boolean = false
)
