package com.alvidex.liquidglass.hook.spec

import android.graphics.Bitmap

/**
 * 🔒 [SoftwareRedrawSource] — 预留：**Canvas 软件重绘抓取**。
 *
 * 当前不支持：[isSupported] 返回 false，调用 [capture] 返回 null。
 */
object SoftwareRedrawSource : CaptureSource {
    /**
     * Callers should check this first, since capture always yields null.
     */
    override fun isSupported(): Boolean = false
    override fun capture(request: CaptureRequest): Bitmap? = null
}
