package com.alvidex.liquidglass.engine

/**
 * 能力探测器：注册探测 → 运行 → 按能力缓存结论 → 供调用方消费。
 *
 * 这是契约/框架层：它不认识任何具体 API，具体能力点以 [Probe] 形式注册进来。
 * 时钟依赖注入（[nowMs]），可单测。
 *
 * **时钟来源**：缓存 TTL 判定用的是单调时钟——
 * [nowMs] 默认取 `System.nanoTime() / 1_000_000`（不受墙钟后调影响）。
 * 单测可注入假时钟驱动跨 TTL。若换成 `System.currentTimeMillis()`，墙钟后调时 `now - cachedAt < ttl`
 * 会一直为真 → 永远命中旧缓存。
 *
 * 设计要点：
 *  - [register] 不立即执行探测，缓存只在 [check] 时落地（惰性 + TTL）。
 *  - [check] 在 `(now - cachedAt) < ttl` 时直接返回缓存报告，期间**不再调 probe**。
 *  - OK 与 非OK 用各自 TTL：**OK 长 TTL，非OK 短 TTL 快重试**（能力恢复后能尽快感知）。
 *  - 探测抛异常一律归一为 `state=degraded, reason="probe_error"`，**绝不让异常逃出本框架**。
 *  - [register] 同一 id 覆盖旧 entry 并丢弃旧缓存，保证重复注册不残留陈旧结论。
 *
 * 线程模型：[register] / [check] / [cachedReports] / [checkAll] / [invalidate] 全走 `@Synchronized`，
 * 保证缓存 Map 不被并发撕裂。
 */
class CapabilityProbe(
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    /** 探测契约。不认识任何具体 API；注册时已绑定具体能力。 */
    fun interface Probe {
        /** 执行一次探测；**允许抛异常**（框架统一归一为 degraded）。 */
        fun run(): CapabilityResult
    }

    // One registration. The id repeats the map key so an entry carries its own identity and both
    // TTLs.
    private class Entry(
        val id: String,
        val probe: Probe,
        val okTtlMs: Long,
        val failTtlMs: Long,
    )

    // atMs is the time sampled before the probe ran. ttlMs was chosen from the result state, so
    // each report keeps its own expiry.
    private class Cached(
        val report: CapabilityReport,
        val atMs: Long,
        val ttlMs: Long,
    )

    // Insertion order fixes the order checkAll returns. Re-registering an existing id keeps its
    // original position.
    private val entries = LinkedHashMap<String, Entry>()
    // A HashMap, so cachedReports has no defined order.
    private val cache = HashMap<String, Cached>()

    /**
     * 注册一个能力探测。**同 id 覆盖旧 entry，并丢弃旧缓存**。
     *
     * @param id 能力 id。
     * @param okTtlMs 判定为 OK 时的缓存 TTL（毫秒，默认 60s）。
     * @param failTtlMs 判定为 非OK 时的缓存 TTL（毫秒，默认 3s）。
     * @param probe 探测实现；运行期允许抛，框架归一为 degraded。
     */
    @Synchronized
    fun register(
        id: String,
        okTtlMs: Long = DEFAULT_OK_TTL_MS,
        failTtlMs: Long = DEFAULT_FAIL_TTL_MS,
        probe: Probe,
    ) {
        entries[id] = Entry(id, probe, okTtlMs, failTtlMs)
        cache.remove(id) // 覆盖即丢旧缓存，下次 check 走首次探测路径。
    }

    /**
     * 探测（或复用缓存）后返回指定 [id] 的最新能力状态。
     *
     * - 未注册的 [id]：返回 `state=unsupported, "not_registered"`（不抛）。
     * - 缓存未过期：直接返回缓存，**不调 probe**。
     * - 否则运行 probe；异常归一为 degraded；结果写入该能力的独立 TTL 缓存并返回。
     */
    @Synchronized
    fun check(id: String): CapabilityReport {
        val entry =
            entries[id]
                ?: return CapabilityReport(
                    id = id,
                    state = CapabilityState.UNSUPPORTED,
                    reasonCode = REASON_NOT_REGISTERED,
                    textKey = null,
                )
        // Sampled before the probe runs, so probe duration eats into the TTL. A 2 s probe with a
        // 60 s TTL stays fresh about 58 s after it returns.
        val now = nowMs()
        // The comparison is strict. Cached at 1000 with TTL 3000, a check at 3999 hits and one at
        // 4000 re-probes. A TTL of 0 or less never hits.
        cache[id]?.let { hit ->
            if (now - hit.atMs < hit.ttlMs) return hit.report // 缓存命中：期间不再调 probe。
        }

        val result =
            try {
                // Runs while holding the instance lock, so a slow probe stalls every other
                // synchronized call.
                entry.probe.run()
            } catch (@Suppress("TooGenericExceptionCaught", "SwallowedException") t: Throwable) {
                // 不让探测异常逃出本框架；统一归一为 degraded。
                CapabilityResult(
                    state = CapabilityState.DEGRADED,
                    reasonCode = REASON_PROBE_ERROR,
                )
            }

        val report =
            CapabilityReport(
                id = id,
                state = result.state,
                reasonCode = result.reasonCode,
                textKey = result.textKey,
            )
        // DEGRADED and UNSUPPORTED both take the short failure TTL. Only OK gets the long one.
        val ttl = if (result.state == CapabilityState.OK) entry.okTtlMs else entry.failTtlMs
        // Only registered ids reach here, so not_registered answers are never cached.
        cache[id] = Cached(report, now, ttl)
        return report
    }

    /**
     * 是否可用：经 [check]（可能复用缓存或运行 probe）后判断 `state != UNSUPPORTED`。
     */
    fun isUsable(id: String): Boolean = check(id).state != CapabilityState.UNSUPPORTED

    /**
     * 当前缓存里所有能力的最新报告（只读、**不调 probe**）。已缓存的每个 id 各一条。
     */
    @Synchronized
    fun cachedReports(): List<CapabilityReport> = cache.values.map { it.report }

    /**
     * 对**全部已注册**能力依次调用 [check] 并返回报告（按 [register] 的插入序）；
     * 缓存未过期的项直接复用，过期项会真调 probe，异常归一为 degraded（同 [check]）。
     */
    @Synchronized
    fun checkAll(): List<CapabilityReport> = entries.keys.map { check(it) }

    /**
     * 让缓存失效，下次 [check] 重新探测。
     *
     * @param id 为具体能力 id 时只失效该条；为 `null` 时清空全部缓存。
     */
    @Synchronized
    fun invalidate(id: String? = null) {
        // Clears cached reports only. Registrations stay, and the next check re-runs the probe.
        if (id == null) cache.clear() else cache.remove(id)
    }

    companion object {
        /** OK 缓存 TTL 默认值（毫秒）：约 1 分钟内不重探。 */
        const val DEFAULT_OK_TTL_MS = 60_000L

        /** 非OK 缓存 TTL 默认值（毫秒）：约 3 秒后重试以感知恢复。 */
        const val DEFAULT_FAIL_TTL_MS = 3_000L

        /** 未注册 id 的兜底 reason_code。 */
        const val REASON_NOT_REGISTERED = "not_registered"

        /** 探测抛异常时的兜底 reason_code。 */
        const val REASON_PROBE_ERROR = "probe_error"
    }
}
