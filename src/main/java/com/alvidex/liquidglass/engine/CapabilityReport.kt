/*
 * Per-id outcome that CapabilityProbe.check builds from a probe result and caches.
 */
package com.alvidex.liquidglass.engine

data class CapabilityReport(val id: String, val state: CapabilityState, val reasonCode: String?, val textKey: String?)
