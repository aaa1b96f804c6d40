package com.alvidex.liquidglass.hook.spec

import android.graphics.Bitmap

/**
 * SurfaceFlinger capture source. It never attempts a capture: it reports
 * unsupported and always returns no bitmap.
 */
object SurfaceFlingerCaptureSource : CaptureSource {
    override fun isSupported(): Boolean = false

    /**
     * Returns null for every request, consistent with isSupported being false.
     */
    override fun capture(request: CaptureRequest): Bitmap? = null
}
