/*
 * Gates full engine logging on a boolean SharedPreferences flag, reading it at most once per 500
 * ms of uptime. attach installs the provider and expires the cache; fullLogEnabled refreshes the
 * cached value, treating a missing provider, null prefs or any thrown error as off; log emits only
 * while enabled.
 */
package com.alvidex.liquidglass.hook.spec

import android.content.SharedPreferences
import android.os.SystemClock
import com.alvidex.liquidglass.log.Lg

/**
 * 引擎全量日志门控。
 *
 * SharedPreferences 读取带短 TTL 缓存，避免每次调用都回源读取。
 * 未 attach provider 时恒返回 false（日志关闭）。
 */
object EngineLog {

    private const val TAG = "LiquidGlass"

    /** 全量日志开关的偏好 key。 */
    private const val KEY = "engine_full_log_enable"

    /** 缓存 TTL（500ms）。 */
    private const val TTL_MS = 500L

    @Volatile private var prefsProvider: (() -> SharedPreferences?)? = null

    @Volatile private var cachedAtMs: Long = 0L

    @Volatile private var cachedEnabled: Boolean = false

    fun attach(provider: () -> SharedPreferences?) {
        prefsProvider = provider
        // Zeroing the timestamp makes the next check read from the new provider instead of a stale
        // cached value.
        cachedAtMs = 0L
    }

    /** 全量日志当前是否开启。TTL 内的调用直接返回缓存值。 */
    fun fullLogEnabled(): Boolean {
        val now = SystemClock.uptimeMillis()
        // Example: cached at 1000 ms, a call at 1499 returns the cache, one at 1500 re-reads.
        if (now - cachedAtMs < TTL_MS) return cachedEnabled
        // 先更新时间戳：即便 provider 未就绪也不在 TTL 内重复回源
        cachedAtMs = now
        cachedEnabled = try {
            prefsProvider?.invoke()?.getBoolean(KEY, false) ?: false
        } catch (_: Throwable) {
            false
        }
        return cachedEnabled
    }

    /**
     * 仅当全量日志开启时发射一条 [Lg.i]。
     * 调用方仍应以 [fullLogEnabled] 守门，避免构造字符串的开销；本方法再加一道防线。
     */
    fun log(source: String, event: String) {
        if (!fullLogEnabled()) return
        Lg.i(TAG, "[E|$source] $event")
    }
}
