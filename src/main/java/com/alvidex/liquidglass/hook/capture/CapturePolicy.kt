/*
 * Reads capture settings from Prefs through the XposedInterface given to attach, clamping most
 * values to fixed ranges. Frequently read values are cached for one second, measured in uptime.
 * After that window a fresh read replaces the cache, and a failed read caches the default, so the
 * next attempt waits another second. Without an api, the cached getters and the retry getters
 * return their defaults without caching. continuousCaptureIntervalMs combines panelCaptureHz with
 * the injected motion check to turn a rate into a period.
 */
package com.alvidex.liquidglass.hook.capture

import android.os.SystemClock
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface

// 捕获策略（配置端口）。
// 归属方在 attach 时注入 api 与动效判定等策略依赖；
// 业务模块只按需调用读取捕获配置，不感知具体数据来源与动效判定。
//
// attach 之前对各 getter 的调用返回安全默认值（true / 60 / 0.25f 等）。
// 周期轮询总开关：captureMode=2 关闭；captureMode=1 为旧版，由旧字段决定；其余模式固定轮询。

object CapturePolicy {

    private const val TAG = "LiquidGlass"

    // prefs 热路径缓存：各读取结果缓存 1s，避免每帧都读取 prefs。
    private const val CAPTURE_PREFS_CACHE_MS = 1000L
    /**
     * Each cached value pairs with a timestamp. A zero timestamp makes the first call read Prefs,
     * unless uptime is still under one second.
     */
    private var cachedPanelCaptureHz = 60
    private var cachedPanelCaptureHzTimeMs = 0L
    private var cachedBgCaptureScale = 0.25f
    private var cachedBgCaptureScaleTimeMs = 0L
    private var cachedLegacyPeriodicEnabled = true
    private var cachedLegacyPeriodicEnabledTimeMs = 0L
    private var cachedBgCaptureMinIntervalMs = 0
    private var cachedBgCaptureMinIntervalMsTimeMs = 0L
    private var cachedPeriodicCaptureIntervalMs = 500
    private var cachedPeriodicCaptureIntervalTimeMs = 0L
    private var api: XposedInterface? = null
    /**
     * Defaults to reporting no motion, so before attach the continuous interval uses the halved
     * rate.
     */
    private var motionActive: () -> Boolean = { false }

    /** 注入配置来源与动效判定。 */
    fun attach(api: XposedInterface, motionActive: () -> Boolean) {
        this.api = api
        this.motionActive = motionActive
    }

    /** 当前捕获模式（Prefs）。 */
    fun captureMode(): Int = Prefs.captureMode(api)

    /** 面板持续捕获目标帧率（Prefs，限 30..120，缓存 1s）。 */
    fun panelCaptureHz(): Int {
        val now = SystemClock.uptimeMillis()
        // Inside the one-second window the last value is returned, even if it came from a failed
        // read.
        if (now - cachedPanelCaptureHzTimeMs < CAPTURE_PREFS_CACHE_MS) return cachedPanelCaptureHz
        // Without an api, 60 is returned but not cached, so each call checks again until attach.
        val api = api ?: return 60
        return try {
            val v = Prefs.readIntCompat(Prefs.read(api), "panel_capture_hz", 60)
                .coerceIn(30, 120)
            cachedPanelCaptureHz = v
            cachedPanelCaptureHzTimeMs = now
            v
        } catch (t: Throwable) {
            Lg.w(TAG, "prefs read panel_capture_hz failed, default 60", t)
            cachedPanelCaptureHz = 60
            cachedPanelCaptureHzTimeMs = now
            60
        }
    }

    /** 面板持续捕获间隔（毫秒，限 4..1000）。 */
    fun continuousCaptureIntervalMs(): Long {
        val base = panelCaptureHz()
        // 无动效时减半帧率（下限 1Hz）。
        val hz = (if (motionActive()) base else base / 2).coerceIn(1, 120)
        // toLong rounds the period down, and the 4..1000 clamp bounds the result whatever hz is.
        return (1000.0 / hz).toLong().coerceIn(4L, 1000L)
    }

    /** 背景捕获缩放（Prefs，默认 0.25，限 0.25..1.0，缓存 1s）。 */
    fun bgCaptureScale(): Float {
        val now = SystemClock.uptimeMillis()
        if (now - cachedBgCaptureScaleTimeMs < CAPTURE_PREFS_CACHE_MS) return cachedBgCaptureScale
        val api = api ?: return 0.25f
        return try {
            // Read as a float rather than through readIntCompat, and clamped so it never drops
            // below the 0.25 default.
            val v = Prefs.read(api).getFloat("bg_capture_scale", 0.25f)
                .coerceIn(0.25f, 1.0f)
            cachedBgCaptureScale = v
            cachedBgCaptureScaleTimeMs = now
            v
        } catch (t: Throwable) {
            Lg.w(TAG, "prefs read bg_capture_scale failed, default 0.5", t)
            cachedBgCaptureScale = 0.25f
            cachedBgCaptureScaleTimeMs = now
            0.25f
        }
    }

    /**
     * 周期捕获总开关：模式 2 关闭，模式 1 由旧版字段决定，其余模式固定开启。
     */
    fun isPeriodicCaptureEnabled(): Boolean {
        val mode = captureMode()
        if (mode == 2) return false
        // Any mode other than 1 or 2 returns true here without reading the legacy key.
        return mode != 1 || legacyPeriodicCaptureEnabled()
    }

    private fun legacyPeriodicCaptureEnabled(): Boolean {
        val now = SystemClock.uptimeMillis()
        // Cached the same way as the other getters, so a toggle of the legacy key can take up to
        // one second to apply.
        if (now - cachedLegacyPeriodicEnabledTimeMs < CAPTURE_PREFS_CACHE_MS) return cachedLegacyPeriodicEnabled
        val api = api ?: return true
        return try {
            val value = Prefs.read(api).getBoolean("bg_periodic_capture_enable", true)
            cachedLegacyPeriodicEnabled = value
            cachedLegacyPeriodicEnabledTimeMs = now
            value
        } catch (t: Throwable) {
            Lg.w(TAG, "prefs read bg_periodic_capture_enable failed, default true", t)
            cachedLegacyPeriodicEnabled = true
            cachedLegacyPeriodicEnabledTimeMs = now
            true
        }
    }

    /** 背景自动捕获最小间隔（Prefs，默认 0，不小于 0，缓存 1s）。 */
    fun bgCaptureMinIntervalMs(): Int {
        val now = SystemClock.uptimeMillis()
        if (now - cachedBgCaptureMinIntervalMsTimeMs < CAPTURE_PREFS_CACHE_MS) return cachedBgCaptureMinIntervalMs
        val api = api ?: return 0
        return try {
            val value = Prefs.readIntCompat(
                Prefs.read(api),
                "bg_capture_min_interval_ms",
                0,
            ).coerceAtLeast(0)
            cachedBgCaptureMinIntervalMs = value
            cachedBgCaptureMinIntervalMsTimeMs = now
            value
        } catch (t: Throwable) {
            Lg.w(TAG, "prefs read bg_capture_min_interval_ms failed, default 0", t)
            cachedBgCaptureMinIntervalMs = 0
            cachedBgCaptureMinIntervalMsTimeMs = now
            0
        }
    }

    fun periodicCaptureIntervalMs(): Int {
        val now = SystemClock.uptimeMillis()
        if (now - cachedPeriodicCaptureIntervalTimeMs < CAPTURE_PREFS_CACHE_MS) return cachedPeriodicCaptureIntervalMs
        val api = api ?: return 500
        return try {
            val value = Prefs.readIntCompat(
                Prefs.read(api),
                "bg_periodic_capture_interval_ms",
                500,
            ).coerceIn(100, 5_000)
            cachedPeriodicCaptureIntervalMs = value
            cachedPeriodicCaptureIntervalTimeMs = now
            value
        } catch (t: Throwable) {
            Lg.w(TAG, "prefs read bg_periodic_capture_interval_ms failed, default 500", t)
            cachedPeriodicCaptureIntervalMs = 500
            cachedPeriodicCaptureIntervalTimeMs = now
            500
        }
    }

    /** 捕获失败重试开关（Prefs）。 */
    fun bgCaptureRetryEnabled(): Boolean {
        // api may be null here and is passed to Prefs as is, unlike in the cached getters.
        return Prefs.captureRetryEnabled(api)
    }

    /** 区域捕获实验开关（Prefs）。 */
    fun regionCaptureExperimentalEnabled(): Boolean {
        return Prefs.regionCaptureExperimental(api)
    }

    /** 捕获重试间隔（Prefs，默认 320ms，限 100..1000）。 */
    fun bgCaptureRetryMs(): Int {
        val api = api ?: return 320
        return try {
            // Read on every call with no caching. A failed read returns 320 silently, without
            // logging.
            Prefs.readIntCompat(Prefs.read(api), "bg_capture_retry_ms", 320).coerceIn(100, 1000)
        } catch (_: Throwable) {
            320
        }
    }

    /** 捕获重试次数上限（Prefs，默认 3，限 1..5）。 */
    fun bgCaptureRetryLimit(): Int {
        val api = api ?: return 3
        return try {
            // For example, a stored 0 becomes 1 and a stored 9 becomes 5. Like the retry interval,
            // this value is not cached.
            Prefs.readIntCompat(Prefs.read(api), "bg_capture_retry_limit", 3).coerceIn(1, 5)
        } catch (_: Throwable) {
            3
        }
    }
}
