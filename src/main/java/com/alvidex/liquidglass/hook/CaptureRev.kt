/*
 * Names the screen-capture class family a probe found, or UNSUPPORTED/UNKNOWN.
 */
package com.alvidex.liquidglass.hook

enum class CaptureRev { LEGACY, INTERNAL, UNSUPPORTED, UNKNOWN }
