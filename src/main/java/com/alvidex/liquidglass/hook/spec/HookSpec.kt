/*
 * Holds one hook's settings; only id, match, channel and effect lack defaults, so every spec must
 * supply them.
 */
package com.alvidex.liquidglass.hook.spec

/**
 * As a data class, copy() derives variants, and specs with equal fields compare equal.
 */
data class HookSpec(
    val id: String,
    val enabled: Boolean = true,
    val priority: Int = 0,
    val group: String? = null,
    val capture: String? = null,
    val match: MatchSpec,
    val channel: ChannelSpec,
    val effect: EffectSpec,
    val suppress: SuppressSpec = SuppressSpec(),
    val probe: ProbeSpec? = null,
    val restore: RestoreSpec = RestoreSpec(),
    val fallback: FallbackSpec = FallbackSpec(),
    val log: LogSpec = LogSpec(),
    val guard: GuardSpec = GuardSpec(),
    val corner: CornerSpec = CornerSpec()
)
