package com.alvidex.liquidglass.hook.spec

import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Field

/**
 * 🧹 [SuppressPolicy] — **运行期字段状态抑制**。
 *
 * **机制**：[suppressFieldsThenProceed] 在原方法体执行**之前**把命名 int 字段读出来、写为中性值，
 * 让方法体本次在被抑制的状态下跑完；方法体一返回就**原样恢复**字段真值。恢复放 `finally` 里，
 * 就算 `chain.proceed()` 抛了也一定还原。
 */
object SuppressPolicy {
    /** 抑制目标：一个 int 字段及其所属实例的提供器。 */
    class FieldBinding(
        val name: String,
        val field: Field,
        val owner: () -> Any?,
        /** 方法体执行期间写入的中性值。默认 0。 */
        val neutralValue: Int = 0,
        /** Gate: 只在真值非 0 时才清。 */
        val onlyWhenNonZero: Boolean = true
    )

    private const val TAG = "LiquidGlass"

    /**
     * 读真值 → 写 neutralValue → proceed → finally 逆序原样恢复。
     * 拿不到实例、读取失败或被门控跳过的字段不写、不恢复。
     */
    fun suppressFieldsThenProceed(
        chain: XposedInterface.Chain,
        bindings: List<FieldBinding>
    ): Any? {
        // 每次命中记一行：字段名 + this 的简单类名
        val trigger = "fields=[" + bindings.joinToString(",") { it.name } +
                "] this=" + (chain.thisObject?.javaClass?.name?.substringAfterLast('.') ?: "-")
        EngineLog.log("SuppressPolicy", "trigger $trigger")
        // phase 1: 读真值 → 写中性值。null = 未读到或未写，不恢复。
        val saved = arrayOfNulls<Int>(bindings.size)
        for (i in bindings.indices) {
            val b = bindings[i]
            // A provider that throws counts as absent. saved[i] then stays null, so this binding
            // is neither written nor restored.
            val owner = runCatching { b.owner() }.getOrNull()
            if (owner == null) continue
            val raw: Int? = try { b.field.getInt(owner) } catch (t: Throwable) {
                Lg.e(TAG, "fuzzy: read ${b.name} failed", t)
                null
            }
            // With onlyWhenNonZero and neutralValue 0, a raw value of 0 is left untouched and not
            // restored, so what the body writes stays. A raw value of 3 is set to 0 and later
            // restored to 3.
            if (raw != null && (!b.onlyWhenNonZero || raw != 0)) {
                saved[i] = raw
                // If the write fails, saved[i] still holds raw, so restore writes back the
                // unchanged value.
                try { b.field.setInt(owner, b.neutralValue) } catch (t: Throwable) {
                    Lg.e(TAG, "fuzzy: clear ${b.name} failed", t)
                }
            }
        }
        // phase 2: proceed → 无论成败原样恢复。
        return try {
            chain.proceed()
        } finally {
            // Reverse order means that if two bindings share a field, the value read first is
            // written last.
            for (i in bindings.indices.reversed()) {
                val value = saved[i] ?: continue
                val b = bindings[i]
                // The owner is resolved again here. If it now yields null or throws, that binding
                // is skipped.
                val owner = runCatching { b.owner() }.getOrNull() ?: continue
                try { b.field.setInt(owner, value) } catch (t: Throwable) {
                    Lg.e(TAG, "fuzzy: restore ${b.name} failed", t)
                }
            }
        }
    }
}
