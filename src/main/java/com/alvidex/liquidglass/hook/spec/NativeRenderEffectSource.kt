package com.alvidex.liquidglass.hook.spec

import android.graphics.Bitmap

/**
 * Placeholder capture source: not implemented, reports itself as unsupported.
 */
object NativeRenderEffectSource : CaptureSource {
    override fun capture(request: CaptureRequest): Bitmap? {
        return null
    }

    /**
     * Always false, so callers can skip this source entirely.
     */
    override fun isSupported(): Boolean = false
}
