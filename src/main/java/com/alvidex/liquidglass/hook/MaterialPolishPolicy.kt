/*
 * Decides whether a view belongs to the QS or notification polished-material domain by matching
 * class names against fixed package prefixes and simple-name prefixes. polishMaterial tests a
 * single name; usePolishedMaterial applies it to the host and its ancestors, treating a null host
 * or any thrown error as a miss. logHit and logMiss are rate-limited separately, each emitting its
 * first event immediately.
 */
package com.alvidex.liquidglass.hook

import android.os.SystemClock
import android.view.View
import com.alvidex.liquidglass.log.Lg

/**
 * 判定宿主是否属于 QS / 通知的 polish 材质域。
 *
 * 判定 = [usePolishedMaterial]：沿 host 的父链最多 [MAX_PARENT_DEPTH] 层，
 * 任一 View 类名命中 qs/notification 命名段（含 NotificationBackgroundView）即为命中。
 */
object MaterialPolishPolicy {
    private const val TAG = "MaterialPolish"

    /** 父链最大扫描深度。 */
    private const val MAX_PARENT_DEPTH = 8

    /** 命中日志最短间隔。 */
    private const val HIT_LOG_INTERVAL_MS = 5_000L

    /** 未命中日志最短间隔。 */
    private const val MISS_LOG_INTERVAL_MS = 10_000L

    /**
     * This state only rate-limits log output; no decision reads it.
     */
    @Volatile private var hitLoggedOnce = false
    @Volatile private var missLoggedOnce = false
    @Volatile private var hitLastAtMs = 0L
    @Volatile private var missLastAtMs = 0L
    @Volatile private var hitTotal = 0

    /**
     * 按类名判定是否在 polish 材质域内（只看该名字本身，不走父链）。
     *
     * @param host 宿主类名（接受带冒号前缀的 key 或完整类名）。
     * @return true 表示命中 polish 域。
     */
    fun polishMaterial(host: String?): Boolean {
        if (host == null) return false
        // Strips up to the last colon, then up to the last dot, e.g. "x:com.foo.OplusQsTile" gives
        // "OplusQsTile".
        val simple = host.substringAfterLast(':').substringAfterLast('.')
        if (host.startsWith("com.oplus.systemui.qs.") ||
            host.contains(".plugins.qs.") ||
            host.contains(".systemui.qs.") ||
            simple.startsWith("NotificationBackgroundView") ||
            host.startsWith("com.oplus.systemui.notification.") ||
            simple.startsWith("OplusQS") ||
            simple.startsWith("OplusQs")
        ) return true
        return false
    }

    /**
     * 用宿主 View 及其父链判定是否在 polish 域内；null 或异常时返回 false。
     */
    fun usePolishedMaterial(host: View?): Boolean {
        if (host == null) {
            logMiss("null-host")
            return false
        }
        return try {
            var cur: View? = host
            var depth = 0
            // depth runs 0 through MAX_PARENT_DEPTH inclusive, so up to nine views (host plus
            // eight ancestors) are checked; a parent that is not a View ends the walk.
            while (cur != null && depth <= MAX_PARENT_DEPTH) {
                val className = cur.javaClass.name
                if (polishMaterial(className)) {
                    logHit(className, depth)
                    return true
                }
                cur = cur.parent as? View
                depth++
            }
            logMiss("no-match:${host.javaClass.name}")
            false
        } catch (t: Throwable) {
            logMiss("throw:${t.javaClass.simpleName}")
            false
        }
    }

    private fun logHit(parentClsLabel: String, depth: Int) {
        // Counts every hit, including those whose log line is suppressed.
        hitTotal++
        val now = SystemClock.uptimeMillis()
        val first = !hitLoggedOnce
        if (first) hitLoggedOnce = true
        // After the first, a hit is emitted only when 5 s have passed since the last emitted hit.
        if (first || now - hitLastAtMs >= HIT_LOG_INTERVAL_MS) {
            hitLastAtMs = now
            Lg.i(TAG, "usePolishedMaterial hit total=$hitTotal depth=$depth host=$parentClsLabel key=paint-polish-hit")
        }
    }

    private fun logMiss(reason: String) {
        val now = SystemClock.uptimeMillis()
        val first = !missLoggedOnce
        if (first) missLoggedOnce = true
        if (first || now - missLastAtMs >= MISS_LOG_INTERVAL_MS) {
            missLastAtMs = now
            Lg.i(TAG, "usePolishedMaterial miss reason=$reason key=paint-polish-miss")
        }
    }
}
