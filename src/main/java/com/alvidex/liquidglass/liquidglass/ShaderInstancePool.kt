/*
 * Keeps two bounded queues of ready-made RuntimeShader instances, one for metaball shaders and one
 * for base ones. pollOrCreate hands out a queued instance or builds one on the spot. Either way it
 * then calls scheduleRefill. When a queue holds fewer than 2, scheduleRefill starts a background
 * thread on Android 10+ that builds shaders until the queue holds 8. A per-pool flag, set under a
 * lock and cleared by the thread, keeps refills of the same pool from overlapping.
 */
package com.alvidex.liquidglass.liquidglass

import android.graphics.RuntimeShader
import android.os.Build
import com.alvidex.liquidglass.log.Lg
import java.util.concurrent.LinkedBlockingQueue

/**
 * 预构建的 [RuntimeShader] 实例池。
 *
 * 约束：
 *  - RuntimeShader.setXxx（uniform/bitmapShader）非线程安全，每个实例只由取走它的调用方使用
 *  - poll/offer 走 LinkedBlockingQueue，可多线程；refill 状态由 @Volatile 保证可见性
 *
 * 行为：
 *  - pollOrCreate 池空 → 当场新建一个返回；
 *  - 每次 poll 后检查池：少于 [REFILL_BELOW] 个时启动后台线程补满到容量；
 *  - refill 线程为守护线程、最低优先级，仅在 SDK ≥ 29 时启动；
 *  - refill 完成清 volatile 标志；下次 poll 再按需起一轮。
 */
object ShaderInstancePool {

    private const val TAG = "LiquidGlass"
    private const val CAPACITY_FULL = 8
    private const val CAPACITY_BASE = 8
    /** 池里少于这么多时自动补一轮。 */
    private const val REFILL_BELOW  = 2

    // volatile：多线程同时进入 refill 检查，需保证写可见
    @Volatile private var fullRefilling = false
    @Volatile private var baseRefilling = false

    // 两个独立池：full（metaball）和 base
    private val fullPool: LinkedBlockingQueue<RuntimeShader> = LinkedBlockingQueue(CAPACITY_FULL)
    /**
     * The queue capacity caps offer; once a queue holds 8, further offers return false and the
     * extra shader is discarded.
     */
    private val basePool: LinkedBlockingQueue<RuntimeShader> = LinkedBlockingQueue(CAPACITY_BASE)

    /** 取一个实例；池空则用 [LiquidGlassShader.create] 当场造。metaball=true 走 full 池。由调用方 setUniforms。 */
    fun pollOrCreate(metaball: Boolean = false): RuntimeShader {
        val pool = if (metaball) fullPool else basePool
        val sh = pool.poll()
        if (sh != null) {
            // A refill is checked on both the hit and the miss path, so a drained pool recovers
            // after the next call either way.
            scheduleRefill(metaball)
            return sh
        }
        scheduleRefill(metaball)
        return LiquidGlassShader.create(metaball)
    }

    private fun scheduleRefill(metaball: Boolean) {
        val pool = if (metaball) fullPool else basePool
        // An unlocked early exit keeps the common case cheap; the size may change right after,
        // which only shifts when the next refill starts.
        if (pool.size >= REFILL_BELOW) return
        // The lock makes check-and-set of the flag atomic, so at most one refill thread runs per
        // pool.
        synchronized(this) {
            if (metaball && fullRefilling) return
            if (!metaball && baseRefilling) return
            if (metaball) fullRefilling = true else baseRefilling = true
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val thread = Thread({
                    try {
                        // Shaders taken by other threads during the loop lower the size and keep
                        // the loop running longer.
                        while (pool.size < CAPACITY_FULL) {
                            val s = LiquidGlassShader.create(metaball)
                            pool.offer(s)
                        }
                    } catch (t: Throwable) {
                        Lg.w(TAG, "shader-pool: refill failed metaball=$metaball", t)
                    } finally {
                        // Cleared in finally so that a failed refill does not block later rounds.
                        if (metaball) fullRefilling = false else baseRefilling = false
                    }
                }, if (metaball) "lg-shader-pool-full" else "lg-shader-pool-base")
                thread.isDaemon = true
                thread.priority = Thread.MIN_PRIORITY
                thread.start()
            } else {
                // Below Android 10 no thread starts; the flag is reset at once, the queue stays
                // empty, and each poll builds a new shader.
                if (metaball) fullRefilling = false else baseRefilling = false
            }
        } catch (t: Throwable) {
            // Covers failures in creating or starting the thread, so the flag cannot stay set with
            // no thread to clear it.
            if (metaball) fullRefilling = false else baseRefilling = false
            Lg.w(TAG, "shader-pool: start refill failed metaball=$metaball", t)
        }
    }
}
