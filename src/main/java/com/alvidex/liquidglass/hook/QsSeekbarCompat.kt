/*
 * Keeps one shared registry of wrapper objects and the targets bound to them, used to mark the
 * seek bar's active drawable. Both maps hold weak, synchronized keys, so entries disappear once
 * their objects are collected. A target is only recorded through a wrapper that is already
 * registered, so registerFactoryResult must run before bind for that wrapper. withActiveTint
 * briefly repaints with a flat white tint and then puts the paint back.
 */
package com.alvidex.liquidglass.hook

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.view.View
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap

internal class QsSeekbarCompat private constructor() {
    /**
     * Only key presence is ever checked; the Boolean value carries no meaning.
     */
    private val activeWrappers = Collections.synchronizedMap(WeakHashMap<Any, Boolean>())
    private val activeTargets = Collections.synchronizedMap(WeakHashMap<Any, Boolean>())

    /**
     * Tries the seven-parameter overload first and falls back to the single-View one. If neither
     * exists, the fallback's NoSuchMethodException reaches the caller.
     */
    fun resolveActiveFactory(type: Class<*>): Method =
        try {
            type.getDeclaredMethod(
                "getSeekBarActiveDrawable",
                View::class.java,
                Rect::class.java,
                Float::class.javaPrimitiveType,
                Float::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Float::class.javaPrimitiveType
            )
        } catch (_: NoSuchMethodException) {
            type.getDeclaredMethod("getSeekBarActiveDrawable", View::class.java)
        }

    /**
     * A null result registers nothing.
     */
    fun registerFactoryResult(wrapper: Any?) {
        if (wrapper != null) activeWrappers[wrapper] = true
    }

    fun isActiveWrapper(wrapper: Any): Boolean = activeWrappers.containsKey(wrapper)

    /** 只有 wrapper 已登记时才记录目标。 */
    fun bind(wrapper: Any, target: Any): Boolean {
        if (activeWrappers.containsKey(wrapper)) {
            activeTargets[target] = true
            return true
        }
        return false
    }

    fun isActiveTarget(target: Any): Boolean = activeTargets.containsKey(target)

    /**
     * Null-tolerant form of isActiveWrapper: a null wrapper is never active.
     */
    fun bypassTargetCache(wrapper: Any?): Boolean =
        wrapper != null && isActiveWrapper(wrapper)

    /**
     * 在 block 执行期间用白色 SRC 着色替换 paint 的 shader 与 ColorFilter；
     * finally 恢复状态以覆盖 block 抛出异常的场景。
     */
    inline fun <T> withActiveTint(paint: Paint, alpha: Int, block: () -> T): T {
        val previousShader = paint.shader
        val previousFilter = paint.colorFilter
        return try {
            paint.shader = null
            // SRC mode replaces every drawn pixel with the filter color, so the shape keeps its
            // coverage but ignores the paint's own color. Clearing the shader keeps a gradient
            // from showing through.
            paint.colorFilter = PorterDuffColorFilter(
                Color.argb(alpha, 255, 255, 255),
                PorterDuff.Mode.SRC
            )
            block()
        } finally {
            paint.shader = previousShader
            paint.colorFilter = previousFilter
        }
    }

    companion object {
        /**
         * 102 of 255 is 40% opacity.
         */
        const val ACTIVE_TINT_ALPHA = 102

        /**
         * lazy is synchronized by default, so every caller gets the same instance.
         */
        val instance: QsSeekbarCompat by lazy { QsSeekbarCompat() }
    }
}
