package com.alvidex.liquidglass.hook.spec

/**
 * 🔬 [ProbeSpec] — **诊断探测**的声明。
 *
 * [group] 是 [ProbeRegistry] 的令牌键，同一组的多个 spec 共享该组令牌；不同组互不串扰。
 */
data class ProbeSpec(
    /** 令牌组 + 探测组键。 */
    val group: String,
    /** 探测角色。 */
    val role: String,
    /** 令牌 TTL（uptime 计，ms）；0 = 不过期。 */
    val ttlMs: Long = 5000L,
    /** 实例域。 */
    val scope: String = "instance"
)
