/*
 * Mounts declarative hooks. mount first checks the spec's enabled flag and then the optional
 * precondition. It resolves the target method, either the one supplied or one found through
 * Matcher from spec.match, and installs a PROTECTIVE-mode interceptor around the effect. On
 * success it logs, runs onMounted and can register a class in GlassRegistry. Errors thrown by the
 * effect go through a per-spec throttle in effectErrorAt before being rethrown.
 */
package com.alvidex.liquidglass.hook

import android.os.SystemClock
import com.alvidex.liquidglass.glass.GlassRegistry
import com.alvidex.liquidglass.hook.spec.EngineLog
import com.alvidex.liquidglass.hook.spec.HookSpec
import com.alvidex.liquidglass.hook.spec.Matcher
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/**
 * 声明式 hook 挂载引擎。输入一份静态 [HookSpec] + 一段 [HookEffect] 管线, 输出统一的
 * 解析 / 挂载 / 起效 / 日志 / 错误处理闭环。
 */
object HookEngine {

    private const val TAG = "LiquidGlass"

    /**
     * 端: 包住原方法执行。调 chain.proceed() 跑原 → 用它的返回值; 跳过即短路成新值。
     * 异常由引擎记录后抛出: PROTECTIVE 模式下框架吞后直接跑原, 不破坏宿主。
     */
    fun interface HookEffect {
        fun intercept(chain: XposedInterface.Chain): Any?
    }

    /**
     * 一条 hook 入口的挂载请求。纯数据 + 可选回调, 引擎统一挂载 + 统一输出。
     */
    class MountRequest(
        /** 声明式匹配描述。 */
        val spec: HookSpec,
        val effect: HookEffect,
        /** 已解析好的 Method (解析复杂时可提前算好传入); null 则引擎按 [spec] 解析。 */
        val resolvedMethod: Method? = null,
        /** 解析前先调用的回调。 */
        val resolveHook: ((ClassLoader) -> Unit)? = null,
        /** 前置条件, 返回 false 跳过挂载。null = 无前置。 */
        val precondition: (() -> Boolean)? = null,
        /** 不满足前置时的 warn 日志(仅 precondition 失败时输出)。 */
        val preconditionWarn: String? = null,
        /** 挂载成功后回调。 */
        val onMounted: (() -> Unit)? = null,
        /** 挂载成功日志。 */
        val mountedLog: String,
        /** 挂载失败日志(走 Lg.e)。 */
        val failedLog: String,
        /** 挂载成功后注册进 GlassRegistry 的 class 名; null = 不注册。 */
        val registerClass: String? = null,
    )

    /** 批量挂载便捷入口。 */
    fun mountAll(api: XposedInterface, classLoader: ClassLoader, requests: List<MountRequest>) {
        /**
         * Requests are mounted in list order. Resolution and hook-install failures are caught
         * inside mount, so they do not stop later requests.
         */
        for (request in requests) mount(api, classLoader, request)
    }

    fun mount(api: XposedInterface, classLoader: ClassLoader, request: MountRequest) {
        val spec = request.spec
        if (!spec.enabled) {
            EngineLog.log(spec.id, "skip reason=disabled")
            Lg.i(TAG, "engine: skip disabled spec ${spec.id}")
            return
        }
        val condition = request.precondition
        // The precondition runs before resolveHook and method lookup, so a false result means no
        // class is touched. The warning is logged only when preconditionWarn is non-null.
        if (condition != null && !condition.invoke()) {
            EngineLog.log(spec.id, "skip reason=precondition")
            request.preconditionWarn?.let { Lg.w(TAG, it) }
            return
        }
        runCatching {
            // resolveHook receives the class loader before lookup, even when resolvedMethod is
            // supplied.
            request.resolveHook?.invoke(classLoader)
            // A supplied method wins, and spec.match is consulted only when it is null. A lookup
            // failure lands in onFailure as mount-failed.
            val method = request.resolvedMethod ?: Matcher.resolveMethod(classLoader, spec.match)
            // PROTECTIVE: effect 逻辑抛错时, 框架吞错直跑原方法, 不破坏宿主。
            api.hook(method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept { chain ->
                runCatching {
                    // Argument type names are built only when full logging is on. Each name is cut
                    // after the last dot, so java.lang.String prints as String. A null argument
                    // prints "null", and a null args array gives [].
                    if (EngineLog.fullLogEnabled()) {
                        val argText = chain.args
                            ?.joinToString(",") { it?.javaClass?.name?.substringAfterLast('.') ?: "null" }
                            .orEmpty()
                        EngineLog.log(spec.id, "invoke this=${chain.thisObject?.javaClass?.name?.substringAfterLast('.') ?: "-"} args=[$argText]")
                    }
                    // Whatever the effect returns becomes the hooked call's result.
                    request.effect.intercept(chain)
                }.getOrElse { t ->
                    logEffectError(spec, t)
                    throw t // PROTECTIVE 模式下原 effect 抛后框架改跑原方法
                }
            }
            // These steps run only after api.hook has installed the interceptor without throwing.
            // The order is engine log, info log, onMounted, then registerClass.
            EngineLog.log(spec.id, "mounted ${method.declaringClass.name.substringAfterLast('.')}#${method.name}")
            Lg.i(TAG, request.mountedLog)
            request.onMounted?.invoke()
            request.registerClass?.let { GlassRegistry.registerClass(it) }
        }.onFailure { t ->
            EngineLog.log(spec.id, "mount-failed ${t.javaClass.simpleName}: ${t.message}")
            Lg.e(TAG, request.failedLog, t)
        }
    }

    /** spec id → 上次 effect 异常时刻, 用于节流(避免一次异常刷屏)。 */
    private val effectErrorAt = ConcurrentHashMap<String, Long>()

    private fun logEffectError(spec: HookSpec, t: Throwable) {
        val now = SystemClock.uptimeMillis()
        val last = effectErrorAt[spec.id] ?: 0L
        // Suppressed errors do not refresh the timestamp, so the window counts from the last
        // logged error. For example, with throttleMs 1000 and the last log at 5000, an error at
        // 5600 is dropped, and one at 6200 is logged and stored.
        if (now - last < spec.log.throttleMs) return
        effectErrorAt[spec.id] = now
        Lg.i(TAG, "engine ${spec.id}: effect error, PROTECTIVE proceeds original: $t")
    }
}
