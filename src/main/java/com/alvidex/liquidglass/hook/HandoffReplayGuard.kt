package com.alvidex.liquidglass.hook

/**
 * 亮灭屏 handoff replay 的 token 守卫:
 *  - `onScreenOn` / `onScreenOff` 各自 generation++, 排队前取的 token 经 [stillCurrent] 校核,
 *    generation 变过即作废。
 *  - `onScreenOn` 另起 [maxWaitMs] 预算窗, [startWithinWindow] 判断当前是否仍在窗内。
 *  - [wakeSerial] 只在 `onScreenOn` 递增, 记唤醒次数。
 * 所有读写都在同一把私有锁内完成。
 */
class HandoffReplayGuard(
    private val maxWaitMs: Long = DEFAULT_MAX_WAIT_MS,
) {
    /**
     * Both onScreenOn and onScreenOff bump this, so a token taken before either transition fails
     * stillCurrent afterwards.
     */
    private var generation: Long = 0L
    private var wakeSerial: Long = 0L
    private val lock: Any = Any()
    private var armedAtMs: Long = -1L // ScreenOn 时刻(调用方传入), -1 = 未起预算窗

    /** 新 ScreenOn 周期: wakeSerial++ + generation++ + 起 [maxWaitMs] 预算窗。返回本次 generation。 */
    fun onScreenOn(nowMs: Long): Long {
        synchronized(lock) {
            wakeSerial += 1L
            generation += 1L
            // The window is measured from the caller's clock, so startWithinWindow must be given
            // times from the same clock. With armed 1000 and maxWait 200: 1200 is true, 1201 is
            // false, and 999 is false.
            armedAtMs = nowMs
            return generation
        }
    }

    /** 新 ScreenOff 周期: generation++ + 解预算窗。返回新 generation。 */
    fun onScreenOff(): Long {
        synchronized(lock) {
            generation += 1L
            // Screen off closes the window, so startWithinWindow stays false until the next
            // onScreenOn.
            armedAtMs = -1L
            return generation
        }
    }

    fun generation(): Long = synchronized(lock) { generation }

    /** 当前唤醒计数。 */
    fun wakeSerial(): Long = synchronized(lock) { wakeSerial }

    /** 预算窗已起且 `0 ≤ nowMs - armedAt ≤ maxWaitMs` ⇒ true。 */
    fun startWithinWindow(nowMs: Long): Boolean =
        synchronized(lock) { armedAtMs >= 0 && nowMs >= armedAtMs && (nowMs - armedAtMs) <= maxWaitMs }

    /** token(排队时取的 [generation] 快照)与最新 generation 一致 ⇒ true; 否则槽作废。 */
    fun stillCurrent(token: Long): Boolean = synchronized(lock) { token == generation }

    companion object {
        /** 预算窗默认上限(ms)。 */
        const val DEFAULT_MAX_WAIT_MS: Long = 200L
    }
}
