/*
 * Holds one package's version matching rules, which VersionPool resolves and validates.
 */
package com.alvidex.liquidglass.hook

data class VersionSpec(
    val pkg: String,
    val majorDivisor: Long,
    val segmentProfiles: Map<Int, Profile>,
    val defaultProfile: Profile,
    val minorPoints: List<MinorPoint>,
)
