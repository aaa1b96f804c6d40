/*
 * Draws one offscreen frame with the liquid-glass shader so that its first real use costs less.
 * schedule runs once per process and only on Android 10+. It posts a 5-second delay to the main
 * looper, which then starts a daemon thread. runPreheat fills a 64x64 white source and sets the
 * shader's uniforms. It records two filled paths into a RenderNode and renders it with a
 * HardwareRenderer into an ImageReader surface, waiting for the frame to be presented. Failures
 * are only logged, and every resource is released at the end.
 */
package com.alvidex.liquidglass.liquidglass

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.RenderNode
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.alvidex.liquidglass.log.Lg
import java.util.concurrent.atomic.AtomicBoolean

/**
 * RuntimeShader 首帧预热。
 *
 * 延迟一段时间后，在后台线程用离屏 HardwareRenderer 以液态玻璃 shader 画一帧，
 * 让 shader program 提前编译/激活，避免在第一次真实渲染时支付这部分成本。
 */
internal object ShaderPreheat {
    private const val TAG = "LiquidGlass"
    private const val PREHEAT_DELAY_MS = 5_000L
    private const val SIZE = 64
    private const val RADIUS = 28f

    private val scheduled = AtomicBoolean(false)

    fun schedule(logEnabled: Boolean) {
        // The flag is set before the SDK check and the post, so a skipped or failed schedule is
        // never retried by later calls.
        if (!scheduled.compareAndSet(false, true)) return // 每个进程只触发一次。
        // HardwareRenderer and RenderNode.beginRecording are only available from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (logEnabled) Lg.d(TAG, "preheat: skip (spec/111), SDK=${Build.VERSION.SDK_INT} < 29")
            return
        }
        try {
            // The main looper only provides the delay; the rendering itself runs on the worker
            // thread.
            Handler(Looper.getMainLooper()).postDelayed({ startWorker(logEnabled) }, PREHEAT_DELAY_MS)
        } catch (t: Throwable) {
            if (logEnabled) Lg.w(TAG, "preheat: schedule failed (spec/111)", t)
        }
    }

    private fun startWorker(logEnabled: Boolean) {
        try {
            val thread = Thread({ runPreheat(logEnabled) }, "lg-shader-preheat")
            thread.isDaemon = true
            thread.start()
        } catch (t: Throwable) {
            if (logEnabled) Lg.w(TAG, "preheat: start worker failed (spec/111)", t)
        }
    }

    private fun runPreheat(logEnabled: Boolean) {
        val t0 = SystemClock.uptimeMillis()
        var renderer: HardwareRenderer? = null
        var reader: ImageReader? = null
        var sourceBitmap: Bitmap? = null
        try {
            val shader = LiquidGlassShader.create()
            // A uniformly white bitmap gives the shader defined content to sample.
            sourceBitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            val source = LiquidGlassShader.createSourceBitmapShader(sourceBitmap)
            val rect = RectF(0f, 0f, SIZE.toFloat(), SIZE.toFloat())
            // The single bitmap shader and the full 64x64 rect are passed in both the source and
            // the rect positions.
            LiquidGlassShader.setUniforms(
                shader,
                LiquidGlassShader.Params(SIZE.toFloat(), SIZE.toFloat()),
                source,
                source,
                rect,
                rect,
            )

            // The reader's surface is the render target; up to 2 images may be held at once.
            reader = ImageReader.newInstance(SIZE, SIZE, PixelFormat.RGBA_8888, 2)
            val root = RenderNode("spec111-preheat").apply {
                setPosition(0, 0, SIZE, SIZE)
            }
            // Recording must end before the renderer draws the node; the finally block ends it
            // even if a draw throws.
            val canvas = root.beginRecording()
            try {
                // 同一 shader 先画圆角路径，再画全尺寸矩形路径。
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.shader = shader
                val roundPath = Path()
                // A rounded path and then a plain rectangle are drawn with the same paint, so the
                // shader runs on two different path shapes.
                roundPath.addRoundRect(RectF(0f, 0f, SIZE.toFloat(), SIZE.toFloat()), RADIUS, RADIUS, Path.Direction.CW)
                canvas.drawPath(roundPath, paint)
                val rectPath = Path()
                rectPath.addRect(0f, 0f, SIZE.toFloat(), SIZE.toFloat(), Path.Direction.CW)
                canvas.drawPath(rectPath, paint)
            } finally {
                root.endRecording()
            }

            val imageReader = reader
            renderer = HardwareRenderer().apply {
                setName("lg-spec111-preheat")
                // Non-opaque so that the surface keeps an alpha channel to match the RGBA_8888
                // reader.
                isOpaque = false
                setSurface(imageReader.surface)
                setContentRoot(root)
            }
            // setWaitForPresent(true) blocks until the frame is presented, so costMs includes the
            // GPU work; the returned sync flags are logged in hex.
            val syncResult = renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
            val costMs = SystemClock.uptimeMillis() - t0
            if (logEnabled) {
                Lg.i(TAG, "preheat: ok (spec/111) cost=${costMs}ms sync=0x${Integer.toHexString(syncResult)} shaders=liquid-glass(AGSL_SOURCE, metaball+mask 内联同一 program)")
            }
        } catch (t: Throwable) {
            if (logEnabled) {
                Lg.w(TAG, "preheat: failed (spec/111) cost=${SystemClock.uptimeMillis() - t0}ms", t)
            }
        } finally {
            // 释放预热用的 HardwareRenderer / ImageReader / Bitmap；不持久化。
            try { renderer?.destroy() } catch (_: Throwable) {}
            try { reader?.close() } catch (_: Throwable) {}
            try { sourceBitmap?.recycle() } catch (_: Throwable) {}
        }
    }
}
