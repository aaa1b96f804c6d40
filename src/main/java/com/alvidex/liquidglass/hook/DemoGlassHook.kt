/*
 * Diagnostic Xposed hooks that probe a host window's surface through a native library. install
 * runs after every Activity.onResume, and installIntoViewDraw runs after the first
 * ViewGroup.dispatchDraw that has a View receiver; both pass a view to runNativeProbe.
 * runNativeProbe loads the library once per process, with both hooks sharing probeLoaded. It then
 * calls LgNativeProbe.probe and re-posts itself on the main looper until the report shows a
 * surface control. apply walks the view's attach info to its SurfaceControl and requests a
 * full-screen blur region through SfBlurCall.
 */
package com.alvidex.liquidglass.hook

import android.app.Activity
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.alvidex.liquidglass.log.Lg
import com.alvidex.liquidglass.sf.SfBlurCall
import io.github.libxposed.api.XposedInterface
import java.io.File

object DemoGlassHook {

    private const val TAG = "lg-demo-glass"
    /**
     * RADIUS and CORNER are used only by apply, as the radius passed to applyRegions and the
     * corner value of the region.
     */
    private const val RADIUS = 0
    private const val CORNER = 40f

    /**
     * mounted and drawMounted are set once and never cleared, so each install method hooks at most
     * once per process.
     */
    private var mounted = false
    private var probeLoaded = false
    private var drawMounted = false
    /**
     * Latches after the first View receiver, so dispatchDraw probes only one view.
     */
    private var drawProbed = false
    private val main = Handler(Looper.getMainLooper())

    fun install(api: XposedInterface) {
        if (mounted) return
        // The flag is set before hooking, so a failed hook attempt is not retried.
        mounted = true
        try {
            api.hook(Activity::class.java.getDeclaredMethod("onResume"))
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val r = chain.proceed()
                    runCatching {
                        val act = chain.thisObject as? Activity
                        val decor = act?.window?.decorView
                        Lg.e(TAG, "onResume hit act=${act?.javaClass?.name} decorAttached=${decor != null}")
                        decor?.let { runNativeProbe(it) }
                    }.onFailure {
                        Lg.e(TAG, "resume probe error: ${it.javaClass.simpleName}: ${it.message}")
                    }
                    r
                }
            Lg.e(TAG, "mounted: android.app.Activity#onResume")
        } catch (t: Throwable) {
            Lg.e(TAG, "install FAILED: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /** Mirrors [install] but hooks ViewGroup#dispatchDraw; probes only the first drawn view. */
    fun installIntoViewDraw(api: XposedInterface) {
        if (drawMounted) return
        drawMounted = true
        try {
            api.hook(ViewGroup::class.java.getDeclaredMethod("dispatchDraw",
                    Canvas::class.java))
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val r = chain.proceed()
                    if (!drawProbed) {
                        val v = chain.thisObject as? View
                        if (v != null) {
                            drawProbed = true
                            Lg.e(TAG, "dispatchDraw hit view=${v.javaClass.name} ctx=${v.context.javaClass.name}")
                            runNativeProbe(v)
                        }
                    }
                    r
                }
            Lg.e(TAG, "mounted: ViewGroup#dispatchDraw")
        } catch (t: Throwable) {
            Lg.e(TAG, "dispatchDraw install FAILED: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /** Diagnostic: load liblgprobe11.so from the host's code_cache, then probe the view.
     *  Retries every 400 ms, up to 12 times, until the probe reports a non-null mSurfaceControl. */
    private fun runNativeProbe(decor: View, attempt: Int = 0) {
        if (!probeLoaded) {
            try {
                // The library path comes from the host's package name, e.g. package com.example
                // gives /data/data/com.example/code_cache/liblgprobe11.so.
                val f = File("/data/data/${decor.context.packageName}/code_cache/liblgprobe11.so")
                Lg.e(TAG, "native lib path=$f exists=${f.exists()} size=${f.length()}")
                // If loading throws, probeLoaded stays false, so the next resumed activity tries
                // the load again.
                System.load(f.absolutePath)
                probeLoaded = true
                Lg.e(TAG, "native lib loaded")
            } catch (t: Throwable) {
                Lg.e(TAG, "native load FAILED: ${t.javaClass.simpleName}: ${t.message}")
                return
            }
        }
        try {
            val r = LgNativeProbe.probe(decor, 0)
            Lg.e(TAG, "native probe[$attempt]: $r")
            // Retry trace: attempts 0 through 12 each probe once, so there are at most 13 probes,
            // with the last posted 4800 ms after the first. An exception from probe ends the
            // chain.
            if (!r.contains("mSurfaceControl=non-null") && attempt < 12) {
                main.postDelayed({ runNativeProbe(decor, attempt + 1) }, 400)
            }
        } catch (t: Throwable) {
            Lg.e(TAG, "native probe THREW: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun apply(decor: View) {
        runCatching {
            val ai = View::class.java.getDeclaredField("mAttachInfo")
                .apply { isAccessible = true }.get(decor)
            Lg.e(TAG, "step1 mAttachInfo=${ai?.javaClass?.name}")
            // A null link returns from apply itself, after the step log shows where the chain
            // stopped.
            if (ai == null) return
            val vri = ai.javaClass.getDeclaredField("mViewRootImpl")
                .apply { isAccessible = true }.get(ai)
            Lg.e(TAG, "step2 mViewRootImpl=${vri?.javaClass?.name}")
            if (vri == null) return
            val sc = vri.javaClass.getDeclaredField("mSurfaceControl")
                .apply { isAccessible = true }.get(vri)
            Lg.e(TAG, "step3 mSurfaceControl=${sc?.javaClass?.name}")
            if (sc == null) return
            val dm = decor.resources.displayMetrics
            val sw = dm.widthPixels.toFloat()
            val sh = dm.heightPixels.toFloat()
            // The region spans the full display in pixels, taken from displayMetrics.
            val region = SfBlurCall.regionOf(0f, 1f, 0f, 0f, sw, sh, CORNER)
            val err = SfBlurCall.applyRegions(sc, arrayOf(region), RADIUS)
            // A null error from applyRegions is logged as ok.
            Lg.e(TAG, "apply screen=${sw.toInt()}x${sh.toInt()} radius=$RADIUS err=${err ?: "ok"}")
        }.onFailure {
            Lg.e(TAG, "apply FAILED: ${it.javaClass.simpleName}: ${it.message}")
        }
    }
}
