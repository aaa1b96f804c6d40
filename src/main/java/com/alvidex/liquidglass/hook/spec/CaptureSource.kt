package com.alvidex.liquidglass.hook.spec

import android.graphics.Bitmap

/**
 * 抓屏接口(占位)。
 */
interface CaptureSource {
    /**
     * A null return means the capture failed.
     */
    fun isSupported(): Boolean
    fun capture(request: CaptureRequest): Bitmap?
}
