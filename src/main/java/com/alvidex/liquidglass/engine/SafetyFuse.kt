/*
 * Counts failures per registered domain in a sliding time window and trips that domain once the
 * count reaches its threshold, reporting the trip once through the domain's callback. All domain
 * state lives in one map guarded by the instance monitor. A domain must be registered before
 * failures count, and once tripped it ignores further failures until reset re-arms it.
 */
package com.alvidex.liquidglass.engine

/**
 * The clock is injectable; the default derives milliseconds from nanoTime, so only differences
 * between readings matter.
 */
class SafetyFuse(
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    data class Policy(
        val threshold: Int = 3,
        val windowMs: Long = 10 * 60_000L,
    )

    private class Domain(
        val policy: Policy,
        val onTrip: (FuseReport) -> Unit,
    ) {
        val stamps = ArrayDeque<Long>()
        var tripped: Boolean = false
        var lastFailureAtMs: Long = 0L
        var lastRollbackAtMs: Long = 0L
        var reason: String? = null
    }

    private val domains = LinkedHashMap<String, Domain>()

    @Synchronized
    fun register(domain: String, policy: Policy = Policy(), onTrip: (FuseReport) -> Unit) {
        // Registering an existing name replaces its state, clearing any trip and stored failures.
        domains[domain] = Domain(policy, onTrip)
    }

    fun recordFailure(domain: String, reason: String? = null): Boolean {
        var report: FuseReport? = null
        var callback: ((FuseReport) -> Unit)? = null
        synchronized(this) {
            // Unregistered domains are ignored and never trip.
            val d = domains[domain] ?: return false
            val now = nowMs()
            d.lastFailureAtMs = now
            d.reason = reason
            prune(d, now)
            // A tripped domain still records the time and reason of the failure, but adds no stamp
            // and returns false.
            if (d.tripped) return false
            d.stamps.addLast(now)
            // A threshold below 1 counts as 1. Example with threshold 3 and a 10-minute window:
            // failures at 0, 4 and 9 minutes trip on the third, but at 11 minutes the 0-minute
            // stamp is pruned first, leaving only two.
            if (d.stamps.size >= d.policy.threshold.coerceAtLeast(1)) {
                d.tripped = true
                d.lastRollbackAtMs = now
                // Stamps are cleared on trip, so the report shows zero failures.
                d.stamps.clear()
                report = snapshot(domain, d)
                callback = d.onTrip
            }
        }
        // The trip callback runs outside the lock.
        report?.let { callback?.invoke(it) }
        return report != null
    }

    @Synchronized
    fun recordSuccess(domain: String) {
        // A success forgets the counted failures but leaves a trip in place.
        domains[domain]?.stamps?.clear()
    }

    @Synchronized
    fun reset(domain: String) {
        // Reset keeps both timestamps.
        val d = domains[domain] ?: return
        d.tripped = false
        d.stamps.clear()
        d.reason = null
    }

    @Synchronized
    fun isTripped(domain: String): Boolean = domains[domain]?.tripped == true

    @Synchronized
    fun report(domain: String): FuseReport? = domains[domain]?.let { snapshot(domain, it) }

    @Synchronized
    fun reports(): List<FuseReport> = domains.map { (k, d) -> snapshot(k, d) }

    private fun prune(d: Domain, now: Long) {
        val windowMs = d.policy.windowMs.coerceAtLeast(0L)
        // A stamp exactly windowMs old is kept.
        while (d.stamps.isNotEmpty() && now - d.stamps.first() > windowMs) {
            d.stamps.removeFirst()
        }
    }

    private fun snapshot(domain: String, d: Domain): FuseReport = FuseReport(
        domain = domain,
        state = if (d.tripped) FuseState.TRIPPED else FuseState.CLOSED,
        failures = d.stamps.size,
        lastFailureAtMs = d.lastFailureAtMs,
        lastRollbackAtMs = d.lastRollbackAtMs,
        reason = d.reason,
    )
}
