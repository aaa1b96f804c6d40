package com.alvidex.liquidglass.hook.spec

import com.alvidex.liquidglass.log.Lg
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * ♻️ [RestoreEngine] — 撤销引擎。
 *
 * 按时点登记撤销动作并统一触发。
 *
 * 设计要点:
 *   - 共 4 个时点: [Timing.DISABLE] / [Timing.POWER_SAVE] / [Timing.GLASS_OFF] / [Timing.HOT_RELOAD]
 *
 * 线程安全: actions 用 CopyOnWriteArrayList, fire() 遍历时并发 register 安全。
 * 任一 action 抛异常被隔离, 不影响其他 action。
 */
object RestoreEngine {

    private const val TAG = "LiquidGlass"

    /** 撤销时点枚举。 */
    enum class Timing { DISABLE, POWER_SAVE, GLASS_OFF, HOT_RELOAD }

    /** timing → 该时点所有撤销动作的有序列表。 */
    private val actions = ConcurrentHashMap<Timing, CopyOnWriteArrayList<() -> Unit>>()

    /**
     * 注册一个撤销动作.
     *
     * @param timing 触发时点
     * @param action 撤销动作
     */
    fun register(timing: Timing, action: () -> Unit) {
        // Kotlin's getOrPut on a ConcurrentMap goes through putIfAbsent, so concurrent first
        // registrations end up in one shared list.
        actions.getOrPut(timing) { CopyOnWriteArrayList() }.add(action)
        EngineLog.log("RestoreEngine", "register $timing n=${actions[timing]?.size ?: 0}")
    }

    /**
     * 触发该时点所有撤销动作.
     * 单个 action 抛异常被隔离并记录, 不中断其他.
     */
    fun fire(timing: Timing) {
        // A timing with no registrations returns without logging anything.
        val list = actions[timing] ?: return
        EngineLog.log("RestoreEngine", "fire $timing n=${list.size}")
        var ok = 0
        // This iterates a snapshot, so actions registered during firing run only on the next fire.
        // Actions are never removed, so firing again reruns all of them.
        for (act in list) {
            try {
                act()
                ok++
            } catch (t: Throwable) {
                EngineLog.log("RestoreEngine", "action-failed $timing ${t.javaClass.simpleName}")
                Lg.w(TAG, "RestoreEngine[$timing] action failed", t)
            }
        }
        EngineLog.log("RestoreEngine", "fire-done $timing ok=$ok/${list.size}")
    }

    /**
     * 启动期：统计有多少 spec 声明了撤销, 仅作日志.
     */
    fun start(specs: List<HookSpec>) {
        // With all-default RestoreSpec flags, every spec counts as restorable.
        val n = specs.count { sp -> sp.restore.onDisable || sp.restore.onPowerSave || sp.restore.onGlassOff || sp.restore.onHotReload }
        Lg.i(TAG, "RestoreEngine started (${specs.size} specs, $n restorable)")
    }
}
