/*
 * Origin of a clock update, carried by ClockState and ClockListener.
 */
package com.alvidex.liquidglass.engine

enum class ClockSource { SYSTEM_PUMP, INTERNAL_TIMELINE, PREVIEW, MANUAL }
