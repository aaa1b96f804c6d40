package com.alvidex.liquidglass.debug

import android.graphics.RectF
import android.view.View
import java.lang.ref.WeakReference

/**
 * Debug data for one element: its region, corner radius and host view.
 */
data class DebugElement(
    val id: Int,
    val region: RectF,
    val cornerRadius: Float,
    val cornerRadiusSource: String,
    val hostViewName: String,
    val sourceTag: String,
    val renderLeg: String?,
    val lastSeenMs: Long,
    val hostViewRef: WeakReference<View>?,
)
