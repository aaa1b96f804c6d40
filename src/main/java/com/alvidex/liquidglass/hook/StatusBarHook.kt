/*
 * Hooks SystemUI in up to four groups: the collapsed status bar fragment's onViewCreated,
 * StatusIconContainer's onLayout and onViewAdded, and every DarkIconDispatcherImpl constructor.
 * Each hook runs after the original method and passes the view or instance to StatusBarEnforcer or
 * StatusBarDuoHost. Enforcer work goes through withConfig, which reads a fresh settings snapshot
 * on every call and calls restoreAll once when the master switch goes from on to off, tracked in
 * lastEnabled. onViewAdded bursts are merged per container through pendingApply and a posted
 * runnable. Hit and error counters feed a log that allows one line per key every two seconds.
 */
package com.alvidex.liquidglass.hook

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.hook.statusbar.StatusBarCompat
import com.alvidex.liquidglass.hook.statusbar.StatusBarConfig
import com.alvidex.liquidglass.hook.statusbar.StatusBarDuoHost
import com.alvidex.liquidglass.hook.statusbar.StatusBarEnforcer
import com.alvidex.liquidglass.hook.statusbar.StatusBarSettings
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * SystemUI 状态栏挂钩入口：挂 CollapsedStatusBarFragment.onViewCreated、StatusIconContainer.onLayout / onViewAdded
 * 与 DarkIconDispatcherImpl 构造器，按设置交给 StatusBarEnforcer / StatusBarDuoHost 处理。
 */
object StatusBarHook {

    private const val TAG = "LgStatusBar"

    /** 节流间隔：同一 key 在间隔内只打一次日志。 */
    private const val THROTTLE_MS = 2000L

    /**
     * Set in install before any hook mounts, so withConfig has it from the first callback.
     */
    private var api: XposedInterface? = null
    /**
     * True only if at least one hook group mounted; if all fail, a later install call can retry.
     */
    @Volatile private var installed = false
    /** 上次见到的总开关，用于"关→恢复默认"沿一次。 */
    @Volatile private var lastEnabled = false

    /**
     * Maps each log key to the uptime of its last emitted line.
     */
    private val throttleAt = ConcurrentHashMap<String, Long>()
    /**
     * Hit counters rise on every callback after proceed, even when the apply step then throws;
     * applyErrors counts failures from all paths.
     */
    private val viewCreatedHits = AtomicLong(0)
    private val layoutHits = AtomicLong(0)
    private val addedHits = AtomicLong(0)
    private val applyErrors = AtomicLong(0)
    /** 已挂待执行应用的图标容器（每个容器各一份）。 */
    private val pendingApply: MutableSet<View> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    // ---- 安装 ----

    fun install(api: XposedInterface, classLoader: ClassLoader) {
        // A repeat call logs and returns without replacing the stored api.
        if (installed) {
            logThrottled("sb-install-dup", "sb-install 已装载，跳过")
            return
        }
        this.api = api
        // 按版本档位决定挂哪些点
        val g = StatusBarCompat.gate(classLoader)
        // The gate's structure profile decides whether the fragment hook is attempted at all.
        val hasFragment = g.structure.profile.hasFragmentEntry
        // Without a Fragment entry viewCreatedHooks stays 0, and the total is still counted against four hooks.
        val viewCreatedHooks = if (hasFragment) hookViewCreated(api, classLoader) else 0
        if (!hasFragment) {
            // 档位无 Fragment 入口时不挂 onViewCreated
            logThrottled("sb-install-no-fragment", "sb-install 跳过 viewCreated（档位无 Fragment 入口，根视图走上溯）")
        }
        // Both container hooks target the same class but are mounted separately, so a missing
        // onLayout does not block onViewAdded.
        val layoutHooks = hookContainerLayout(api, classLoader)
        val addedHooks = hookContainerAdded(api, classLoader)
        val dispatcherHooks = hookDarkDispatcher(api, classLoader)
        // For example, with no fragment entry and a missing dispatcher class, layout and added
        // give 2/4, and installed is still true.
        installed = (viewCreatedHooks + layoutHooks + addedHooks + dispatcherHooks) > 0
        // 装载图标顺序回传通道
        runCatching { StatusBarEnforcer.attachOrderPrefs(Prefs.read(api)) }
            .onFailure { Lg.i(TAG, "sb-install 顺序回传通道装载失败 ${it.javaClass.simpleName}") }
        // Seeds lastEnabled, so restoreAll fires only if the switch was on here or in a later
        // callback and then turned off.
        val snap = StatusBarSettings.snapshot(api)
        lastEnabled = snap.enabled
        Lg.i(
            TAG,
            "sb-install hook=${viewCreatedHooks + layoutHooks + addedHooks + dispatcherHooks}/4 installed=$installed gate=${snap.enabled} any=${snap.anyFeature} " +
                "fragmentEntry=${g.structure.profile.hasFragmentEntry} clockSec=${g.structure.profile.hasClockSeconds} gates=${g.summary()}",
        )
    }

    // ---- 根视图创建完成 ----

    private fun hookViewCreated(api: XposedInterface, cl: ClassLoader): Int {
        return try {
            val clazz = Class.forName("com.android.systemui.statusbar.phone.fragment.CollapsedStatusBarFragment", false, cl)
            val m = clazz.getDeclaredMethod(
                "onViewCreated",
                View::class.java,
                Bundle::class.java,
            )
            api.hook(m)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val r = chain.proceed()
                    // Counted before the apply, so hits include calls whose apply failed.
                    viewCreatedHits.incrementAndGet()
                    // The root view is argument 0; withConfig catches errors thrown by the block
                    // itself, so this catch covers failures in reading the snapshot or in
                    // restoreAll.
                    try {
                        (chain.getArg(0) as? View)?.let { root -> withConfig { StatusBarEnforcer.onStatusBarView(root, it) } }
                    } catch (t: Throwable) {
                        applyErrors.incrementAndGet()
                        logThrottled("sb-viewcreated-err", "sb-skip viewCreated ${t.javaClass.simpleName}")
                    }
                    // Throttled per key, so each hook kind logs at most one summary every two
                    // seconds.
                    report("sb-hit-viewcreated", viewCreatedHits.get())
                    r
                }
            1
        } catch (t: Throwable) {
            Lg.e(TAG, "sb-install onViewCreated 失败 ${t.javaClass.simpleName}: ${t.message}", t)
            0
        }
    }

    // ---- 图标容器布局 ----

    private fun hookContainerLayout(api: XposedInterface, cl: ClassLoader): Int {
        return try {
            val clazz = Class.forName("com.android.systemui.statusbar.phone.StatusIconContainer", false, cl)
            val m = clazz.getDeclaredMethod(
                "onLayout",
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            )
            api.hook(m)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val r = chain.proceed()
                    layoutHits.incrementAndGet()
                    try {
                        val container = chain.thisObject as? View
                        // 先发布图标顺序
                        (container as? ViewGroup)?.let { StatusBarEnforcer.publishOrder(it) }
                        // Unlike publishOrder above, which runs on every layout whatever the
                        // switch says, onContainerLayout runs only through withConfig while the
                        // switch is on.
                        container?.let { c -> withConfig { StatusBarEnforcer.onContainerLayout(c, it) } }
                    } catch (t: Throwable) {
                        applyErrors.incrementAndGet()
                        logThrottled("sb-layout-err", "sb-skip layout ${t.javaClass.simpleName}")
                    }
                    report("sb-hit-layout", layoutHits.get())
                    r
                }
            1
        } catch (t: Throwable) {
            Lg.e(TAG, "sb-install onLayout 失败 ${t.javaClass.simpleName}: ${t.message}", t)
            0
        }
    }

    // ---- 图标容器新增子视图 ----

    private fun hookContainerAdded(api: XposedInterface, cl: ClassLoader): Int {
        return try {
            val clazz = Class.forName("com.android.systemui.statusbar.phone.StatusIconContainer", false, cl)
            // Adding a child does not apply at once; it defers to scheduleApply so a burst of adds
            // leads to one apply.
            val m = clazz.getDeclaredMethod("onViewAdded", View::class.java)
            api.hook(m)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val r = chain.proceed()
                    addedHits.incrementAndGet()
                    try {
                        (chain.thisObject as? ViewGroup)?.let { c -> scheduleApply(c) }
                    } catch (t: Throwable) {
                        applyErrors.incrementAndGet()
                        logThrottled("sb-added-err", "sb-skip viewAdded ${t.javaClass.simpleName}")
                    }
                    report("sb-hit-added", addedHits.get())
                    r
                }
            1
        } catch (t: Throwable) {
            Lg.e(TAG, "sb-install onViewAdded 失败 ${t.javaClass.simpleName}: ${t.message}", t)
            0
        }
    }

    // ---- DarkIconDispatcherImpl 构造完成：把实例交给 StatusBarDuoHost ----

    private fun hookDarkDispatcher(api: XposedInterface, cl: ClassLoader): Int {
        // 挂全部声明的构造器；类不存在时静默返回 0
        return try {
            val ctors = Class.forName("com.android.systemui.statusbar.phone.DarkIconDispatcherImpl", false, cl).declaredConstructors
            if (ctors.isNullOrEmpty()) return 0
            var ok = 0
            // Each constructor is hooked on its own; if one fails it is logged and the rest still
            // mount.
            ctors.forEach { ctor ->
                try {
                    ctor.isAccessible = true // 构造器可能非 public
                    api.hook(ctor)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept { chain ->
                            val r = chain.proceed()
                            // This path bypasses withConfig, so dispatchers reach StatusBarDuoHost
                            // whatever the master switch says.
                            try { chain.thisObject?.let { StatusBarDuoHost.onDispatcher(it) } } catch (t: Throwable) {
                                applyErrors.incrementAndGet()
                                logThrottled("sb-dispatcher-err", "sb-skip dispatcher ${t.javaClass.simpleName}")
                            }
                            r
                        }
                    ok++
                } catch (t: Throwable) {
                    Lg.e(TAG, "sb-install dispatcher ctor 失败 ${t.javaClass.simpleName}: ${t.message}", t)
                }
            }
            // The whole constructor group counts as one of the four hooks; for example, 2 of 3
            // constructors mounted gives 1.
            if (ok > 0) 1 else 0
        } catch (t: Throwable) {
            Lg.e(TAG, "sb-install darkDispatcher 失败 ${t.javaClass.simpleName}: ${t.message}", t)
            0
        }
    }

    // ---- 应用执行（合批 post + 配置读取）----

    /** 合批 post：每个容器同一时刻只挂一个待执行的应用。 */
    private fun scheduleApply(container: View) {
        // Only a container's first onViewAdded in a burst posts. Its later adds are dropped until
        // the posted runnable runs, so children added together trigger one apply.
        if (!pendingApply.add(container)) return
        try {
            container.post {
                // Removing the container before applying lets an add made during the apply
                // schedule a fresh run.
                pendingApply.remove(container)
                withConfig { StatusBarEnforcer.onChildAdded(container, it) }
            }
        } catch (t: Throwable) {
            // Clearing the mark after a failed post lets the next onViewAdded try again instead of
            // being dropped for good.
            pendingApply.remove(container)
            logThrottled("sb-post-err", "sb-skip post ${t.javaClass.simpleName}")
        }
    }

    /**
     * 读配置后执行 block。总开关关闭时跳过应用，并在由开转关时恢复默认一次。
     */
    private fun withConfig(block: (StatusBarConfig) -> Unit) {
        // Read on every call, so a settings change takes effect at the next hook hit without
        // reinstalling.
        val cfg = StatusBarSettings.snapshot(api)
        if (!cfg.enabled) {
            // Example: on then off gives one restoreAll and clears the flag; later calls while off
            // return quietly, and turning it back on sets the flag again.
            if (lastEnabled) {
                lastEnabled = false
                StatusBarEnforcer.restoreAll()
            }
            return
        }
        lastEnabled = true
        // Block failures are counted and logged, never rethrown into SystemUI.
        try {
            block.invoke(cfg)
        } catch (t: Throwable) {
            applyErrors.incrementAndGet()
            logThrottled("sb-apply-err", "sb-skip apply ${t.javaClass.simpleName}")
        }
    }

    // ---- 节流日志 ----

    private fun report(key: String, n: Long) {
        // Each summary also carries the current error, layout and added counts and the enforcer's
        // applied state.
        logThrottled(
            key,
            "$key total=$n err=${applyErrors.get()} layout=${layoutHits.get()} added=${addedHits.get()} applied=${StatusBarEnforcer.isApplied()}",
        )
    }

    private fun logThrottled(key: String, msg: String) {
        // uptimeMillis is monotonic, so wall-clock changes cannot suppress or release messages.
        val now = SystemClock.uptimeMillis()
        val last = throttleAt[key]
        // With last at 1000, a call at 2500 is suppressed (1500 < 2000) while one at 3000 logs.
        if (last != null && now - last < THROTTLE_MS) return
        // The entry is stored before the size check; after a clear, the current message still logs
        // and every key loses its throttle state, so each key can log once right away.
        throttleAt[key] = now
        // 键数超过 256 时整表清空，防长跑泄漏
        if (throttleAt.size > 256) throttleAt.clear()
        Lg.i(TAG, msg)
    }
}
