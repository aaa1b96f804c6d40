/*
 * Gives the settings app and the hooked processes one remote preference group named by GROUP.
 * Hooked processes open it through the module API, and the app opens it through the bound service.
 * The typed readers go through readOr, which returns the reader's default when no API is given or
 * any read throws. Integers are read tolerantly: a String " 12.7 " trims, fails integer parsing,
 * parses as a float and truncates to 12.
 */
package com.alvidex.liquidglass.config

import android.content.SharedPreferences
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.service.XposedService

/**
 * 设置的唯一通道：App 端经 [remote] 写，被 hook 进程经 [read] 读，同一个远程偏好分组。
 */
object Prefs {
    /**
     * Both sides must use this exact name, or app writes and hook reads land in different groups.
     */
    const val GROUP = "liquid_glass"

    fun read(api: XposedInterface): SharedPreferences = api.getRemotePreferences(GROUP)

    fun remote(service: XposedService): SharedPreferences = service.getRemotePreferences(GROUP)

    /** 读 Int，容忍旧版本以 Long / Float / String 存下的值；读不出时给 [def]。 */
    fun readIntCompat(prefs: SharedPreferences, key: String, def: Int): Int =
        when (val v = prefs.all[key]) {
            is Int -> v
            is Number -> v.toInt()
            is String -> v.trim().toIntOrNull() ?: v.trim().toFloatOrNull()?.toInt() ?: def
            else -> def
        }

    /** 背景捕获模式：0 固定轮询，1 旧版（由 bg_periodic_capture_enable 决定），2 关闭。 */
    fun captureMode(api: XposedInterface?): Int =
        readOr(api, 0) { readIntCompat(it, "capture_mode", 0) }

    /**
     * Unlike the other switches here, a missing key or missing API reports true.
     */
    fun captureRetryEnabled(api: XposedInterface?): Boolean =
        readOr(api, true) { it.getBoolean("capture_retry_enabled", true) }

    fun regionCaptureExperimental(api: XposedInterface?): Boolean =
        readOr(api, false) { it.getBoolean("region_capture_experimental", false) }

    fun notifTiltEnabled(api: XposedInterface?): Boolean =
        readOr(api, false) { it.getBoolean("notif_tilt", false) }

    /**
     * Because the function is inline, the block runs in the caller's frame. Catching Throwable
     * means even errors from the preference provider fall back to def.
     */
    private inline fun <T> readOr(api: XposedInterface?, def: T, block: (SharedPreferences) -> T): T {
        // A null api is the normal case outside a hooked process, so no lookup is attempted.
        if (api == null) return def
        return try { block(read(api)) } catch (_: Throwable) { def }
    }
}
