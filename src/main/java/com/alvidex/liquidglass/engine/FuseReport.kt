package com.alvidex.liquidglass.engine

/** Read-only failure status for an effect domain. */
data class FuseReport(
    val domain: String,
    val state: FuseState,
    val failures: Int,
    val lastFailureAtMs: Long,
    val lastRollbackAtMs: Long,
    val reason: String?
)
