/*
 * Status bar layout traits and slot names; fragment entry and clock seconds default to present.
 */
package com.alvidex.liquidglass.hook

data class StatusBarProfile(
    val layoutRev: Int,
    val hasEndSideContent: Boolean,
    val hasCompositeMobile: Boolean,
    val hasCompositeWifi: Boolean,
    val mobileSlot: String,
    val wifiSlot: String,
    val hasFragmentEntry: Boolean = true,
    val hasClockSeconds: Boolean = true,
)
