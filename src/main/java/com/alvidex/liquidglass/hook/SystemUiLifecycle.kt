/*
 * Hooks the SystemUI application's onCreate so the global install runs only after the application
 * has been created. install() finds the first candidate class that declares a void onCreate. It
 * then registers an interceptor that runs the original method and afterwards calls doInstall
 * through the gate. A failure to resolve or to hook returns false, which leaves the caller free to
 * retry. Repeated log messages are throttled per key.
 */
package com.alvidex.liquidglass.hook

import android.os.SystemClock
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/**
 * 安装时序控制：用 SystemUI Application#onCreate 作稳定装载点，全局 hook 只安装一次。
 */
internal object SystemUiLifecycle {
    /**
     * Gap required between logs of one key: with this value, logs at 0, 1500 and 2500 ms print at
     * 0 and 2500.
     */
    private const val THROTTLE_MS = 2000L
    /**
     * Set only after api.hook succeeds, so later install() calls return true without hooking
     * again.
     */
    private var mounted = false
    private val gate = SystemUiInstallGate()
    private val throttleAt = ConcurrentHashMap<String, Long>()

    /**
     * Tried in order; the first class that loads and declares onCreate is used.
     */
    private val ON_CREATE_CANDIDATES = arrayOf(
        "com.android.systemui.application.impl.SystemUIApplicationImpl",
        "com.android.systemui.SystemUIApplication",
    )

    fun resolveOnCreate(loader: ClassLoader): Method {
        for (name in ON_CREATE_CANDIDATES) {
            try {
                val cls = Class.forName(name, false, loader)
                // getDeclaredMethod ignores an inherited onCreate, so a candidate that does not
                // declare one falls through to the next name.
                val m = cls.getDeclaredMethod("onCreate")
                if (m.returnType == Void.TYPE) return m
            } catch (_: ClassNotFoundException) {
            } catch (_: NoSuchMethodException) {
            }
        }
        throw NoSuchMethodException("未找到 SystemUI 应用 onCreate()V")
    }

    fun install(api: XposedInterface, loader: ClassLoader, doInstall: () -> Unit): Boolean {
        if (mounted) {
            logThrottled("lifecycle-mounted", "装载点已挂载，跳过重复安装")
            return true
        }
        val method = runCatching { resolveOnCreate(loader) }.getOrElse {
            logThrottled("lifecycle-resolve-miss", "装载点未匹配，保持可重试", it)
            return false
        }
        return runCatching {
            api.hook(method)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val result = chain.proceed()
                    // The gate keeps a repeated onCreate from installing again after a success,
                    // and an install failure is only logged so the original result still returns.
                    runCatching { gate.installOnce { doInstall() } }
                        .onFailure { logThrottled("lifecycle-install-fail", "初始化后安装失败", it) }
                    result
                }
            mounted = true
            Lg.i(TAG, "[lifecycle-mounted] 装载点已挂载 ${method.declaringClass.name}#onCreate")
            true
        }.getOrElse {
            logThrottled("lifecycle-hook-fail", "装载点 hook 失败，保持可重试", it)
            false
        }
    }

    private fun logThrottled(key: String, msg: String, tr: Throwable? = null) {
        val now = SystemClock.uptimeMillis()
        val last = throttleAt[key]
        if (last == null || now - last >= THROTTLE_MS) {
            throttleAt[key] = now
            // 防长期运行下无界增长：极轻量地裁剪（极少走到，成本可忽略）
            if (throttleAt.size > 64) throttleAt.clear()
            if (tr != null) Lg.w(TAG, "[$key] $msg", tr) else Lg.i(TAG, "[$key] $msg")
        }
    }

    private const val TAG = "lg-lifecycle"
}
