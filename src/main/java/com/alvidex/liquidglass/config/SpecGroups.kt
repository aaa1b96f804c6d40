/*
 * Holds the string keys that name glass spec groups, plus a map from each key to its display name;
 * all eight keys declared here have an entry in LABELS.
 */
package com.alvidex.liquidglass.config

/**
 * 玻璃规格分组 key 常量。
 */
object SpecGroups {
    const val POSTEFFECT = "posteffect"
    const val NOTIF = "notif"
    const val CC = "cc"
    const val HEADSUP = "headsup"
    const val VOLUME = "volume"
    const val SEEDLING = "seedling"
    const val TEXT = "text"
    /**
     * Unlike the other keys, this value is camel case, so any exact string match must use
     * "appPage".
     */
    const val APP_PAGE = "appPage"

    /** 分组 key → 显示名 */
    val LABELS: Map<String, String> = mapOf(
        POSTEFFECT to "系统模糊管线",
        NOTIF to "通知卡渲染",
        CC to "控制中心",
        HEADSUP to "横幅通知",
        VOLUME to "音量条",
        SEEDLING to "流体云",
        TEXT to "文字颜色",
        APP_PAGE to "应用内页面"
    )
}
