/*
 * Immutable snapshot of one clock update; edge may be null.
 */
package com.alvidex.liquidglass.engine

data class ClockState(val edge: TransitionEdge?, val source: ClockSource, val t: Float, val playing: Boolean, val revision: Long)
