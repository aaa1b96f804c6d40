package com.alvidex.liquidglass.hook.spec

import android.os.SystemClock
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * 🔬 [ProbeRegistry] — 探测令牌注册表。
 *
 * 每个令牌由组键 + 一个 [WeakReference] 目标 + arm 时的 uptime
 * ([SystemClock.uptimeMillis]) + TTL 组成。TTL 以 uptime 计，到期后令牌在下次匹配时被移除。
 * matches() 只认**同一实例**（===），不靠类名，不同组互不串扰。
 *
 * 线程安全：[tokens] 用 ConcurrentHashMap；WeakReference 取值无锁。
 */
object ProbeRegistry {

    private class Token(val ref: WeakReference<Any>, val armedAtMs: Long, val ttlMs: Long) {
        /**
         * A ttlMs of 0 or less never expires. With ttlMs 5000, a token armed at uptime 10000
         * expires once uptime reaches 15000.
         */
        fun expired() = ttlMs > 0 && (SystemClock.uptimeMillis() - armedAtMs) >= ttlMs
    }

    private val tokens = ConcurrentHashMap<String, Token>()

    /**
     * 武装一个探测令牌。同 [group] 重复 arm 会**替换**上一个（一次只锁一个目标）。
     * @param group  探测组键（与 [ProbeSpec.group] 对应）
     * @param target 目标实例（弱引用持有）
     * @param ttlMs  存活时长；0 = 不过期
     */
    fun arm(group: String, target: Any, ttlMs: Long) {
        tokens[group] = Token(WeakReference(target), SystemClock.uptimeMillis(), ttlMs)
        EngineLog.log("Probe", "arm group=$group ttl=${ttlMs} target=${target.javaClass.name.substringAfterLast('.')}")
    }

    /** 当前这次触发是否为该组的有效探测目标。无令牌/已过期/实例不符 → false。*/
    fun matches(group: String, target: Any?): Boolean {
        if (target == null) return false
        val token = tokens[group] ?: return false
        if (token.expired()) {
            // The two-argument remove only drops this exact token, so a newer token armed
            // concurrently for the same group survives.
            tokens.remove(group, token)
            EngineLog.log("Probe", "expire group=$group")
            return false
        }
        // This is an identity check. Once the target is collected, get() returns null and never
        // equals the non-null target.
        return token.ref.get() === target
    }

    /** 目标实例与令牌一致时清除该组令牌。 */
    fun clearIfMatch(group: String, target: Any?) {
        if (target == null) return
        val token = tokens[group] ?: return
        if (token.ref.get() === target) {
            // This removes only if the stored token is still the one read above, so a concurrent
            // re-arm is kept.
            tokens.remove(group, token)
            EngineLog.log("Probe", "consume group=$group")
        }
    }

    /** 无条件清除某组。 */
    fun clear(group: String) {
        if (tokens.remove(group) != null) EngineLog.log("Probe", "clear group=$group")
    }
}
