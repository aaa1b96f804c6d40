/*
 * What a Probe returns; reasonCode and textKey default to null.
 */
package com.alvidex.liquidglass.engine

data class CapabilityResult(val state: CapabilityState, val reasonCode: String? = null, val textKey: String? = null)
