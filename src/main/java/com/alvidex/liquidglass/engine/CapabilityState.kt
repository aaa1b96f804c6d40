/*
 * Only OK gets the long cache TTL; only UNSUPPORTED makes isUsable false.
 */
package com.alvidex.liquidglass.engine

enum class CapabilityState { OK, DEGRADED, UNSUPPORTED }
