package com.alvidex.liquidglass.hook.spec

import android.graphics.Bitmap

/**
 * 抓屏接口(占位)。
 */
interface CaptureSource {
    /**
     * Non-null return: failure can only surface as a thrown exception.
     */
    fun isSupported(): Boolean
    fun capture(request: CaptureRequest): Bitmap
}
