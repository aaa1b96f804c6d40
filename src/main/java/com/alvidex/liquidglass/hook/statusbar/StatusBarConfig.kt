/*
 * Holds the status bar module's settings as an immutable data class whose defaults switch
 * everything off. A margin of -1 means unset, and an empty iconOrder means no reordering. The
 * anyFeature getter lets one check decide whether any setting applies. For example, enabled=true
 * with only marginLeftDp=0 counts, because 0 passes the >= 0 test, while -1 does not.
 */
package com.alvidex.liquidglass.hook.statusbar

/**
 * 状态栏模块总配置。
 */
data class StatusBarConfig(
    val enabled: Boolean = false,

    // ---- 图标简化 ----
    val simplify: Boolean = false,
    val hideNotificationIcons: Boolean = false,
    val hideNetworkType: Boolean = false,
    val typeRightOfSignal: Boolean = false,
    val hideRoaming: Boolean = false,
    val hideDataActivity: Boolean = false,
    val hideWifiActivity: Boolean = false,

    // ---- 切割 ----
    val hideWifiTech: Boolean = false,

    // ---- 分割 ----
    val hideMobileWhenDataOff: Boolean = false,
    val hideMobileWhenWifi: Boolean = false,
    val keepSim2FiveG: Boolean = false,

    // ---- 双卡合并 ----
    val dualSimMerge: Boolean = false,
    val dualRowGap: Float = 0.08f,
    val secondaryScale: Float = 0.25f,

    // ---- 扩展位：排列/间距（-1 表示不设置）----
    val iconOrder: List<String> = emptyList(),
    val marginLeftDp: Int = -1,
    val marginRightDp: Int = -1,

    // ---- 扩展位：时钟 ----
    val clockShowSeconds: Boolean = false,
    val clockShowDate: Boolean = false,
    val clockGravity: Int = 0,

    // ---- 扩展位：通知图标 ----
    val notificationIconsRight: Boolean = false,
    val duoEnable: Boolean = false
) {
    /** enabled 且任一功能开启 */
    val anyFeature: Boolean
        get() = enabled && (
            simplify || hideNotificationIcons || hideNetworkType || typeRightOfSignal ||
            hideRoaming || hideDataActivity || hideWifiActivity ||
            hideWifiTech || hideMobileWhenDataOff || hideMobileWhenWifi || keepSim2FiveG ||
            dualSimMerge || iconOrder.isNotEmpty() || marginLeftDp >= 0 || marginRightDp >= 0 ||
            clockShowSeconds || clockShowDate || clockGravity != 0 || notificationIconsRight ||
            duoEnable
        )

    companion object {
        // OFF is built entirely from the defaults, so its anyFeature is false. Data class equality
        // compares fields, so a config equals OFF only when every field holds its default.
        val OFF = StatusBarConfig()
    }
}
