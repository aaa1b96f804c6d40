package com.alvidex.liquidglass.engine

/**
 * Immutable platform-layer state for consumers to read at handoff points.
 * [revision] increments on every platform-layer change.
 */
public data class PlatformSnapshot(
    public val revision: Long,
    public val clock: ClockState,
    public val capabilities: List<CapabilityReport>,
    public val fuses: List<FuseReport>,
)
