/*
 * Turns the module's shared preferences into a StatusBarConfig and keeps the result for up to 500
 * ms, because snapshot runs on every layout pass. After the cache expires, snapshot reads through
 * Prefs.read and registers a change listener on the returned preferences object, so any edit
 * clears the cache at once. It returns StatusBarConfig.OFF when there is no Xposed interface or
 * when the read throws. The cache fields are volatile, so a value written on one thread is visible
 * to the others.
 */
package com.alvidex.liquidglass.hook.statusbar

import android.content.SharedPreferences
import android.os.SystemClock
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface

/**
 * 状态栏设置读取：每个 StatusBarConfig 字段一个偏好键（键名 = 设置页控件 id 去掉控件前缀后的 snake_case）。
 * 每次布局都会读，结果短暂缓存 [CACHE_MS]，偏好变化时立即失效。
 */
object StatusBarSettings {

    private const val TAG = "LgStatusBar"

    /** 缓存有效期：布局频繁，短缓存即可让设置改动很快生效。 */
    private const val CACHE_MS = 500L

    /** 用户选的图标顺序（逗号分隔的 slot 列表），只由设置页写；模块发布的当前顺序另存 statusbar_icon_order_current。 */
    const val KEY_ICON_ORDER = "sb_order"

    /** 状态栏图标 slot 名（设置页 sb_slot_* 字符串所列）。 */
    private val ICON_SLOTS = setOf(
        "accessibility", "alarm", "battery", "block_banner", "bluetooth", "camera", "cast",
        "connected_display", "data_saver", "high_performance", "location", "logging", "microphone",
        "mobile", "mute", "nfc", "nosim_all", "safe", "satellite", "secure_pay", "sos", "volume",
        "vpn", "wifi", "zen",
    )

    /**
     * cached is cleared to null by onChange; cachedAt holds the uptime of the read that produced
     * cached.
     */
    @Volatile private var cached: StatusBarConfig? = null
    @Volatile private var cachedAt = 0L
    // 设置页改动经远程偏好回调即让缓存失效（回调被弱引用持有，故留强引用）
    private val onChange = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> cached = null }
    private var listening: SharedPreferences? = null

    /** 无 api（未安装）时为 [StatusBarConfig.OFF]；读失败沿用 OFF。 */
    fun snapshot(api: XposedInterface?): StatusBarConfig {
        if (api == null) return StatusBarConfig.OFF
        val now = SystemClock.uptimeMillis()
        // With a read at 1000 ms, calls up to 1499 ms get the same object and a call at 1500 ms
        // reads again; a null cache always forces a read.
        cached?.let { if (now - cachedAt < CACHE_MS) return it }
        val cfg = runCatching {
            val p = Prefs.read(api)
            // The listener is registered only when Prefs.read returns a different object than last
            // time, so the same instance is not registered again on every refresh.
            if (listening !== p) p.registerOnSharedPreferenceChangeListener(onChange).also { listening = p }
            // read parses sb_order by splitting on commas, trimming and dropping blanks, so "
            // wifi, ,battery" becomes [wifi, battery]; both margins default to -1 and clock
            // gravity to 0.
            read(p)
        }.getOrElse {
            Lg.w(TAG, "sb-settings 读取失败 ${it.javaClass.simpleName}", it)
            StatusBarConfig.OFF
        }
        cached = cfg
        cachedAt = now
        return cfg
    }

    /**
     * A plain membership test against the fixed slot set; any name not listed returns false.
     */
    fun isIconSlot(slot: String): Boolean = slot in ICON_SLOTS

    // 总开关 ∧ 状态栏开关；两个百分比滑块存整数百分比
    private fun read(p: SharedPreferences) = StatusBarConfig(
        enabled = p.getBoolean("master_enabled", false) && p.getBoolean("sb_enable", false),
        simplify = p.getBoolean("sb_simplify", false),
        hideNotificationIcons = p.getBoolean("sb_hide_notif_icons", false),
        hideNetworkType = p.getBoolean("sb_hide_network_type", false),
        typeRightOfSignal = p.getBoolean("sb_type_right_of_signal", false),
        hideRoaming = p.getBoolean("sb_hide_roaming", false),
        hideDataActivity = p.getBoolean("sb_hide_data_activity", false),
        hideWifiActivity = p.getBoolean("sb_hide_wifi_activity", false),
        hideWifiTech = p.getBoolean("sb_hide_wifi_tech", false),
        hideMobileWhenDataOff = p.getBoolean("sb_hide_mobile_data_off", false),
        hideMobileWhenWifi = p.getBoolean("sb_hide_mobile_wifi", false),
        keepSim2FiveG = p.getBoolean("sb_keep_sim25g", false),
        dualSimMerge = p.getBoolean("sb_dual_merge", false),
        dualRowGap = p.getFloat("sb_dual_gap", 0.08f),
        secondaryScale = p.getFloat("sb_secondary_scale", 0.25f),
        iconOrder = (p.getString(KEY_ICON_ORDER, null) ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() },
        marginLeftDp = Prefs.readIntCompat(p, "sb_margin_left", -1),
        marginRightDp = Prefs.readIntCompat(p, "sb_margin_right", -1),
        clockShowSeconds = p.getBoolean("sb_clock_seconds", false),
        clockShowDate = p.getBoolean("sb_clock_show_date", false),
        clockGravity = Prefs.readIntCompat(p, "sb_clock_gravity", 0),
        notificationIconsRight = p.getBoolean("sb_notif_right", false),
        duoEnable = p.getBoolean("sb_duo", false),
    )
}
