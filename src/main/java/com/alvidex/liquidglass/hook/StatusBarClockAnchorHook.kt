/*
 * Reports the lifecycle and visibility moments of SystemUI's status bar Clock view to
 * DesktopClockAnchorBridge by hooking three of its zero-argument methods and acting only after
 * each original call returns. install resolves the class once and mounts each hook on its own. The
 * first attach of a Clock also adds a layout listener, so later layout passes report too. Each
 * report carries the view, an event name and a hidden flag worked out from the view's state. The
 * original return value is always passed back unchanged.
 */
package com.alvidex.liquidglass.hook

import android.view.View
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method
import java.util.WeakHashMap

/**
 * dc-status 时间锚定采样源（只读）：挂 SystemUI com.android.systemui.statusbar.policy.Clock，
 * 把其 onAttachedToWindow / onDetachedFromWindow / updateClockVisibility 的调用时点回灌给 DesktopClockAnchorBridge。
 *
 * hook 是被动的：只在原方法 proceed 之后回灌，不短路、不改返回值、不替换逻辑。
 */
object StatusBarClockAnchorHook {

    private const val TAG = "LgClockAnchor"
    private const val CLASS_CLOCK = "com.android.systemui.statusbar.policy.Clock"

    /**
     * Becomes true only when at least one hook mounted, so a missing class or zero mounts lets a
     * later install call try again.
     */
    @Volatile private var installed = false

    /** 已挂过 layout 监听的 Clock（弱引用键，只防重复 add）。 */
    private val watched = WeakHashMap<View, Boolean>()

    fun install(api: XposedInterface, classLoader: ClassLoader) {
        if (installed) return
        val clock = try {
            // initialize=false loads the class without running its static initializer.
            Class.forName(CLASS_CLOCK, false, classLoader)
        } catch (e: Throwable) {
            Lg.e(TAG, "dc-status 类缺失 ${e.javaClass.simpleName}: ${e.message}", e)
            return
        }
        // Counts successful mounts out of three; for example, if updateClockVisibility is absent,
        // n is 2 and install still counts as done.
        var n = 0
        if (mount(api, clock, "onAttachedToWindow")) n++
        if (mount(api, clock, "onDetachedFromWindow")) n++
        if (mount(api, clock, "updateClockVisibility")) n++
        installed = n > 0
        Lg.i(TAG, "dc-status install hook=$n/3 installed=$installed")
    }

    private fun mount(api: XposedInterface, cls: Class<*>, name: String): Boolean {
        val m: Method = try {
            // With no parameter types this matches only a zero-argument method declared on Clock
            // itself, so a View method that Clock does not override is reported as missing.
            cls.getDeclaredMethod(name)
        } catch (e: Throwable) {
            Lg.e(TAG, "dc-status 方法缺失 $name ${e.javaClass.simpleName}: ${e.message}"); return false
        }
        return try {
            api.hook(m)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val r = chain.proceed() // 放行原方法（不短路/不改返回值）
                    // The bridge call is wrapped so that its failure is only logged and cannot
                    // change the original method's result.
                    try {
                        val v = chain.thisObject as? View
                        // Detach always reports hidden; attach uses the bridge's default;
                        // updateClockVisibility reports hidden unless the view is shown and both
                        // sizes are positive, so a shown clock with width 0 before its first
                        // layout counts as hidden.
                        if (v != null) when (name) {
                            // 消失：detach 即 hidden
                            "onDetachedFromWindow" -> DesktopClockAnchorBridge.onStatusBarClock(v, name, hidden = true)
                            // 出现：挂布局监听并回灌
                            "onAttachedToWindow" -> {
                                // The listener is added before the attach report, so layout passes
                                // that follow this attach also reach the bridge.
                                ensureLayoutWatcher(v)
                                DesktopClockAnchorBridge.onStatusBarClock(v, name)
                            }
                            // 可见性翻转：须 view 自身 shown 且宽高非零才算可见
                            else -> DesktopClockAnchorBridge.onStatusBarClock(v, name, hidden = !(v.isShown && v.width > 0 && v.height > 0))
                        }
                    } catch (t: Throwable) {
                        Lg.e(TAG, "dc-status 回调异常 $name ${t.javaClass.simpleName}: ${t.message}", t)
                    }
                    r
                }
            Lg.i(TAG, "dc-status mount $CLASS_CLOCK#$name")
            true
        } catch (e: Throwable) {
            Lg.e(TAG, "dc-status mount $name 失败 ${e.javaClass.simpleName}: ${e.message}", e)
            false
        }
    }

    /** 每个 Clock 只挂一次 OnLayoutChangeListener，布局变化时按 isShown 回灌 layout 事件。 */
    private fun ensureLayoutWatcher(clock: View) {
        // put returns the previous value, so non-null means this Clock already has a listener; a
        // reattached Clock does not get a second one.
        if (watched.put(clock, true) != null) return
        try {
            // Bounds arguments are ignored; hidden here depends only on isShown, without the size
            // check used for updateClockVisibility.
            clock.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                try {
                    DesktopClockAnchorBridge.onStatusBarClock(v, "layout", hidden = !v.isShown)
                } catch (t: Throwable) {
                    Lg.e(TAG, "dc-status 布局回调异常 ${t.javaClass.simpleName}", t)
                }
            }
        } catch (t: Throwable) {
            Lg.e(TAG, "dc-status 布局监听挂载失败 ${t.javaClass.simpleName}", t)
        }
    }
}
