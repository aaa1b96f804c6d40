/*
 * Tracks the lock-screen clock view's size and forwards its height to DesktopClockAnchorBridge
 * when width or height changes. install hooks the controller's attach and detach methods; attach
 * reads the clock view through a reflected field and binds a layout listener that re-measures, and
 * detach removes that listener. measure skips unlaid-out views and unchanged sizes, and keeps the
 * last values for lastHeightPx. logThrottled suppresses repeats of the same key within an
 * interval.
 */
package com.alvidex.liquidglass.hook

import android.os.SystemClock
import android.view.View
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Field
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * 锁屏时钟高度感知：
 *
 * 在锁屏时钟控制器 KeyguardStyleClockControllerImpl.onViewAttached 之后取 keyguardStyleClock 视图，
 * 挂 OnLayoutChangeListener 采样尺寸，经 [DesktopClockAnchorBridge.setLockClockHeightPx] 下发高度；
 * onViewDetached 时摘除监听。只在尺寸变化时下发。
 */
object LockClockHeightHook {
    private const val TAG = "LgClockAnchor"
    private const val CLASS_CONTROLLER = "com.oplus.systemui.keyguard.clockstyle.KeyguardStyleClockControllerImpl"
    private const val FIELD_CLOCK = "keyguardStyleClock"
    private const val METHOD_ATTACHED = "onViewAttached"
    private const val METHOD_DETACHED = "onViewDetached"
    private const val THROTTLE_MS = 2000L

    /**
     * Set only after at least one hook is placed, so a fully failed install can run again.
     */
    @Volatile private var installed = false
    /**
     * Last output time per key; emptied entirely once it holds more than 128 keys.
     */
    private val throttleAt = ConcurrentHashMap<String, Long>()
    /**
     * Resolved once in install; while null, bind and unbind find no view and return.
     */
    private var clockField: Field? = null

    /**
     * Both start at 0 and measure never accepts a zero size, so the first positive measurement is
     * always forwarded.
     */
    @Volatile private var lastHeightPx: Float = 0f
    @Volatile private var lastWidthPx: Int = 0

    /** 最近一次测得的锁屏时钟高度（px）；未测到返回 0。 */
    fun lastHeightPx(): Float = lastHeightPx

    // 每个 clock 视图挂的 listener，detach 时摘除。
    private val listeners = WeakHashMap<View, View.OnLayoutChangeListener>()

    private fun logThrottled(key: String, msg: String, intervalMs: Long = THROTTLE_MS) {
        val now = SystemClock.uptimeMillis()
        val prev = throttleAt[key]
        // Example: with the 2000 ms default, a key emitted at t=1000 stays silent until t=3000.
        if (prev != null && now - prev < intervalMs) return
        throttleAt[key] = now
        if (throttleAt.size > 128) throttleAt.clear()
        Lg.i(TAG, "$key: $msg")
    }

    fun install(api: XposedInterface, classLoader: ClassLoader) {
        if (installed) return
        var partial = false
        try {
            val ctrlCls = Class.forName(CLASS_CONTROLLER, false, classLoader)
            clockField = try {
                ctrlCls.getDeclaredField(FIELD_CLOCK).apply { isAccessible = true }
            } catch (t: Throwable) {
                Lg.i(TAG, "dc-lock-height-field 缺失 ${t.javaClass.simpleName}，跳过")
                null
            }
            // Without the field no hooks are placed and installed stays false.
            if (clockField == null) return
            try {
                api.hook(ctrlCls.getDeclaredMethod(METHOD_ATTACHED))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        val result = chain.proceed()
                        // Runs after the original onViewAttached has finished, so the field is
                        // read afterwards; errors go to logThrottled and the original result is
                        // still returned.
                        try {
                            bind(chain.thisObject)
                        } catch (t: Throwable) {
                            logThrottled("dc-lock-height-attach-err", "attach 处理失败 ${t.javaClass.simpleName}")
                        }
                        result
                    }
                // Either hook succeeding is enough to mark the install done.
                partial = true
            } catch (t: Throwable) {
                Lg.e(TAG, "dc-lock-height install onViewAttached 失败 ${t.javaClass.simpleName}: ${t.message}", t)
            }
            try {
                api.hook(ctrlCls.getDeclaredMethod(METHOD_DETACHED))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        val result = chain.proceed()
                        try {
                            unbind(chain.thisObject)
                        } catch (t: Throwable) {
                            logThrottled("dc-lock-height-detach-err", "detach 处理失败 ${t.javaClass.simpleName}")
                        }
                        result
                    }
                partial = true
            } catch (t: Throwable) {
                Lg.e(TAG, "dc-lock-height install onViewDetached 失败 ${t.javaClass.simpleName}: ${t.message}", t)
            }
        } catch (t: Throwable) {
            Lg.e(TAG, "dc-lock-height install 失败 ${t.javaClass.simpleName}: ${t.message}", t)
        }
        if (partial) {
            installed = true
            Lg.i(TAG, "dc-lock-height 已挂载")
        }
    }

    private fun bind(controller: Any?) {
        if (controller == null) return
        // Reflection failures and non-View values both become null.
        val view = (try { clockField?.get(controller) } catch (_: Throwable) { null }) as? View
        if (view == null) {
            logThrottled("dc-lock-height-noview", "控制器未持有时钟视图")
            return
        }
        // A repeated attach on an already bound view only re-measures, so no second listener is
        // added.
        if (listeners.containsKey(view)) {
            measure(view, "attach-repeat")
            return
        }
        val listener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                try {
                    measure(v, "layout")
                } catch (t: Throwable) {
                    logThrottled("dc-lock-height-layout-err", "布局回调失败 ${t.javaClass.simpleName}")
                }
            }
        }
        // The map entry lets unbind remove this exact listener; the immediate measure covers a
        // view that was already laid out before the listener existed.
        listeners[view] = listener
        view.addOnLayoutChangeListener(listener)
        measure(view, "attach")
    }

    private fun unbind(controller: Any?) {
        if (controller == null) return
        // Returns quietly if the view is missing or was never bound.
        val view = (try { clockField?.get(controller) } catch (_: Throwable) { null }) as? View ?: return
        val old = listeners.remove(view) ?: return
        view.removeOnLayoutChangeListener(old)
    }

    private fun measure(view: View, reason: String) {
        val h = view.height
        val w = view.width
        // Zero sizes leave the cached values untouched, so the next positive layout is compared
        // against the last real size.
        if (h <= 0 || w <= 0) {
            logThrottled("dc-lock-height-zero", "时钟未布局 ${w}x$h reason=$reason")
            return
        }
        // 尺寸未变时不重复下发。
        if (h.toFloat() == lastHeightPx && w == lastWidthPx) return
        // Width is compared too, so a width-only change re-sends an unchanged height.
        lastHeightPx = h.toFloat()
        lastWidthPx = w
        DesktopClockAnchorBridge.setLockClockHeightPx(h.toFloat())
        logThrottled("dc-lock-height-set", String.format(Locale.US, "锁屏时钟宿主=%dx%d reason=%s", w, h, reason))
    }
}
