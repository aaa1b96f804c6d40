/*
 * Callback taking the same fields that a ClockState snapshot holds.
 */
package com.alvidex.liquidglass.engine

fun interface ClockListener { fun onClock(edge: TransitionEdge?, source: ClockSource, t: Float, playing: Boolean, revision: Long) }
