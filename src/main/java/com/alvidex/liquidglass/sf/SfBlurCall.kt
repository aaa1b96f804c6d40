/*
 * Applies window blur regions by calling hidden SurfaceControl.Transaction methods through
 * reflection. All class, method and field lookups happen once in a lazy reference. When those
 * lookups fail, the public methods return null or an error string instead of throwing. A caller
 * gets a SurfaceControl from hostScOf or fallbackSc, builds each region with regionOf, and passes
 * both to applyRegions, which creates, fills, applies and closes one transaction. Exceptions in
 * the surface lookups go through a per-key log throttle.
 */
package com.alvidex.liquidglass.sf

import android.os.SystemClock
import android.view.View
import com.alvidex.liquidglass.log.Lg
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * 反射调用 hidden API `SurfaceControl.Transaction.setBlurRegions(sc, regions)`，
 * 宿主 surface 通过反射 `ViewRootImpl.mSurfaceControl` 取得。
 *
 * 一次事务内：
 *
 *   setBlurRegions(sc, regions)        // regions 来自 [regionOf]
 *   setBackgroundBlurRadius(sc, radius)
 *   apply()
 *
 * 任一 throwable → 返回错误文本，caller 决定如何处理。
 */
object SfBlurCall {

    private const val TAG = "SfBlurCall"

    // 每个区域的 FloatArray 长度；前 10 个为 [blurRadius, alpha, left, top, right, bottom, 4 个圆角]。
    private const val REGION_FLOATS = 32

    /**
     * close is nullable because it is looked up with firstOrNull, while apply uses first, so a
     * missing apply makes the whole resolve fail.
     */
    private class Ref(
        val transactionCtor: Constructor<*>,
        val setBlurRegions: Method,
        val setBackgroundBlurRadius: Method,
        val apply: Method,
        val close: Method?,
        val attachInfo: Field,
        val viewRootImpl: Field,
        val surfaceControl: Field,
    )

    // 反射失败时为 null。
    private val ref: Ref? by lazy { resolve() }

    /**
     * Any missing class, method or field throws here, and the lazy ref then holds null for the
     * rest of the process with no retry.
     */
    private fun resolve(): Ref? = try {
        val scCls = Class.forName("android.view.SurfaceControl")
        val txCls = Class.forName("android.view.SurfaceControl\$Transaction")
        // Array<FloatArray> maps to the JVM type float[][], which matches the regions parameter.
        val regionsArrayCls = Array<FloatArray>::class.java
        Ref(
            transactionCtor = txCls.getConstructor(),
            setBlurRegions = txCls.getMethod(
                "setBlurRegions",
                scCls,
                regionsArrayCls,
            ),
            setBackgroundBlurRadius = txCls.getMethod(
                "setBackgroundBlurRadius",
                scCls,
                Int::class.javaPrimitiveType!!,
            ),
            apply = txCls.methods.first { it.name == "apply" && it.parameterCount == 0 },
            close = txCls.methods.firstOrNull { it.name == "close" && it.parameterCount == 0 },
            attachInfo = View::class.java.getDeclaredField("mAttachInfo"),
            viewRootImpl = Class.forName("android.view.View\$AttachInfo")
                .getDeclaredField("mViewRootImpl"),
            surfaceControl = Class.forName("android.view.ViewRootImpl")
                .getDeclaredField("mSurfaceControl"),
        ).also {
            // These fields are not public, so reading them needs accessibility turned on.
            it.attachInfo.isAccessible = true
            it.viewRootImpl.isAccessible = true
            it.surfaceControl.isAccessible = true
        }
    } catch (t: Throwable) {
        Lg.w(TAG, "reflect resolve failed: ${t.javaClass.simpleName}: ${t.message}")
        null
    }

    /**
     * 按 View.mAttachInfo.mViewRootImpl.mSurfaceControl 取宿主窗口 surface。
     *
     * @return surfaceControl，反射失败 / mAttachInfo 未就绪 / mViewRootImpl 为 null 时返回 null。
     */
    fun hostScOf(view: View): Any? {
        val r = ref ?: return null
        return try {
            // mAttachInfo is null while the view is not attached to a window.
            val ai = r.attachInfo.get(view) ?: return null
            val vri = r.viewRootImpl.get(ai) ?: return null
            r.surfaceControl.get(vri)
        } catch (t: Throwable) {
            throttledLog("host-sc", "${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    /**
     * 遍历 WindowManagerGlobal.mRoots，返回 name 含 "NotificationShade" 的有效 sc；
     * 找不到时返回第一个有效 sc。
     */
    fun fallbackSc(): Any? {
        val r = ref ?: return null
        return try {
            val wmgCls = Class.forName("android.view.WindowManagerGlobal")
            val wmg = wmgCls.getMethod("getInstance").invoke(null)
            val rootsField = wmgCls.getDeclaredField("mRoots").apply { isAccessible = true }
            // A null mRoots, or any type other than ArrayList, makes the result null.
            val roots = rootsField.get(wmg) as? java.util.ArrayList<*> ?: return null
            val scCls = Class.forName("android.view.SurfaceControl")
            val isValid = scCls.getMethod("isValid")
            val getName = scCls.methods.firstOrNull { it.name == "getName" && it.parameterCount == 0 }
            var normalSc: Any? = null
            // The first valid surface is remembered as the fallback, and one whose name contains
            // NotificationShade returns at once from fallbackSc through the inline forEach.
            roots.forEach { root ->
                val sc = r.surfaceControl.get(root) ?: return@forEach
                if (isValid.invoke(sc) != true) return@forEach
                normalSc = normalSc ?: sc
                // Without getName no name can match, so the first valid surface is what gets
                // returned.
                val name = getName?.invoke(sc) as? String
                if (name?.contains("NotificationShade") == true) {
                    return sc // 优先返回 NotificationShade sc
                }
            }
            normalSc
        } catch (t: Throwable) {
            throttledLog("fallback-sc", "${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    /** 合一次 SurfaceControl 事务——setBlurRegions + setBackgroundBlurRadius(host-sc)。
     *
     * @return null 表示成功；否则错误文本。
     */
    fun applyRegions(sc: Any, regions: Array<FloatArray>, radius: Int): String? {
        // Unresolved reflection is reported as an error string, so callers treat it as a failure
        // and not as success.
        val r = ref ?: return "反射未解析"
        return try {
            // A fresh transaction is built on every call.
            val tx = r.transactionCtor.newInstance()
            try {
                r.setBlurRegions.invoke(tx, sc, regions)
                // 无区域时背景模糊半径置 0。
                r.setBackgroundBlurRadius.invoke(tx, sc, if (regions.isEmpty()) 0 else radius)
                // apply runs only after both setters succeed; if either throws, the transaction is
                // closed without being applied.
                r.apply.invoke(tx)
            } finally {
                // A failure in close is swallowed so it cannot replace the result of the apply.
                runCatching { r.close?.invoke(tx) }
            }
            null
        } catch (t: Throwable) {
            // 有 cause 时报 cause（如 InvocationTargetException 包着的真实失败点）。
            val cause = t.cause ?: t
            "${cause.javaClass.simpleName}: ${cause.message}"
        }
    }

    /**
     * 把一个区域编成 setBlurRegions 认识的 FloatArray。
     * 顺序：[blurRadius, alpha, left, top, right, bottom, + 4 round corners]。
     */
    fun regionOf(
        radius: Float,
        alpha: Float,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        corner: Float,
    ): FloatArray = FloatArray(REGION_FLOATS).apply {
        // Slots 10 through 31 keep their default value of zero.
        this[0] = radius
        this[1] = alpha
        this[2] = left
        this[3] = top
        this[4] = right
        this[5] = bottom
        // 4 角同值。
        this[6] = corner; this[7] = corner; this[8] = corner; this[9] = corner
    }

    private val throttleAt = HashMap<String, Long>()

    private fun throttledLog(key: String, msg: String, minIntervalMs: Long = 5000L) {
        val now = SystemClock.uptimeMillis()
        val last = throttleAt[key]
        // For example, with a last log at 1000 ms, a call at 4000 ms is dropped because 3000 is
        // less than 5000, while a call at 6500 ms is logged.
        if (last != null && now - last < minIntervalMs) return
        throttleAt[key] = now
        // Clearing caps the map size but resets every window, so any key can log again immediately
        // afterwards.
        if (throttleAt.size > 8) throttleAt.clear()
        Lg.w(TAG, "[$key] $msg")
    }
}
