package com.alvidex.liquidglass.hook

/**
 * 版本号与其对应的 profile。
 */
data class MinorPoint(
    val versionCode: Long,
    val profile: Profile,
)
