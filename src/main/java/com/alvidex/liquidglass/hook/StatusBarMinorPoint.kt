package com.alvidex.liquidglass.hook

/**
 * 小版本点：某个版本号对应的状态栏轮廓。
 */
data class StatusBarMinorPoint(
    val versionCode: Long,
    val profile: StatusBarProfile,
)
