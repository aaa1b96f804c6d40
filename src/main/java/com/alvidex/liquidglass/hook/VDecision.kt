/*
 * Immutable holder pairing major and point with a match kind, a profile and a patch map.
 */
package com.alvidex.liquidglass.hook

data class VDecision(
    val major: Int,
    val point: Long,
    val match: MatchKind,
    val profile: Profile,
    val patch: Map<String, Any>,
)
