package com.alvidex.liquidglass.hook

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build

/**
 * Diagnostic backdrop shader. Within [RING_PX] of an edge it samples the backdrop
 * [SHIFT_PX] further out along the nearest edge normal and paints red where that
 * sample is opaque and differs from the clamped edge sample, yellow where it is
 * opaque but matching, and green otherwise. Returns null below API 33 or for
 * sizes of 1px or less.
 */
object AppGlassProbeShader {
    private const val RING_PX = 28f
    private const val SHIFT_PX = 56f

    /**
     * d is the distance to the nearest left/right and top/bottom edge. In the ring, n points
     * outward, so farCoord lies past the bounds and clamped is the edge pixel.
     */
    private const val AGSL = """
        uniform shader uBackdrop;
        uniform float2 uSize;
        uniform float uRing;
        uniform float uShift;

        half4 main(float2 coord) {
            if (uSize.x <= 1.0 || uSize.y <= 1.0) {
                return uBackdrop.eval(coord);
            }
            half4 base = uBackdrop.eval(coord);
            float2 d = min(coord, uSize - coord);
            float edge = min(d.x, d.y);
            if (edge > uRing) {
                return base;
            }
            float2 n = d.x < d.y
                ? float2(coord.x < uSize.x * 0.5 ? -1.0 : 1.0, 0.0)
                : float2(0.0, coord.y < uSize.y * 0.5 ? -1.0 : 1.0);
            float2 farCoord = coord + n * uShift;
            half4 far = uBackdrop.eval(farCoord);
            float2 clamped = clamp(farCoord, float2(0.0), uSize - float2(1.0));
            half4 edgeSample = uBackdrop.eval(clamped);
            float diff = length(far.rgb - edgeSample.rgb) + abs(far.a - edgeSample.a);
            if (far.a > 0.5 && diff > 0.15) {
                return half4(1.0, 0.0, 0.0, 1.0);
            }
            if (far.a > 0.5) {
                return half4(1.0, 1.0, 0.0, 1.0);
            }
            return half4(0.0, 1.0, 0.0, 1.0);
        }
    """

    fun createEffect(width: Int, height: Int): RenderEffect? {
        // RuntimeShader needs API 33. The size check matches the shader's own guard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || width <= 1 || height <= 1) return null
        val shader = RuntimeShader(AGSL).apply {
            // Size is fixed when the effect is made, so a resize needs a new effect.
            setFloatUniform("uSize", width.toFloat(), height.toFloat())
            setFloatUniform("uRing", RING_PX)
            setFloatUniform("uShift", SHIFT_PX)
        }
        // "uBackdrop" must match the AGSL uniform shader name.
        return RenderEffect.createRuntimeShaderEffect(shader, "uBackdrop")
    }
}
