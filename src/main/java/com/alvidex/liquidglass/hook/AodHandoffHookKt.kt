/*
 * Clamps progress to [0, 1] while keeping NaN, and prints it with three decimals or na.
 */
@file:JvmName("AodHandoffHookKt")

package com.alvidex.liquidglass.hook

import java.util.Locale

/**
 * 把进度限制在 [0, 1]；NaN 原样返回。
 */
fun normalizeProgress(raw: Float): Float {
    if (raw.isNaN()) return Float.NaN
    return raw.coerceIn(0f, 1f)
}

fun progressText(p: Float): String =
    if (p.isNaN()) "na" else String.format(Locale.US, "%.3f", p)
