/*
 * Checks by reflection whether a launcher's classes match the layout this package expects, without
 * running their static initializers. checkedField finds a field by name up the superclass chain
 * and requires an exact type. launcherInline applies checkedField to four fields of the inline
 * drawable named in Launcher17, then looks for a matching static method. nativeTilt only tests
 * that two classes and their methods resolve. Both checks turn every failure into false.
 */
package com.alvidex.liquidglass.hook

import android.content.Context
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RenderNode
import android.graphics.drawable.Drawable
import java.lang.reflect.Field
import java.lang.reflect.Modifier

object Cos17Contract {

    /** 类型锁定的字段反查（沿 superclass 链查找）；未找到或类型不符时抛 [NoSuchFieldException]。 */
    fun checkedField(owner: Class<*>, name: String, type: Class<*>): Field {
        var cls: Class<*>? = owner
        while (cls != null) {
            try {
                val f = cls.getDeclaredField(name)
                // The type must match exactly; a same-named field of the wrong type ends the
                // search instead of falling through to a superclass field. Example: if the
                // subclass declares h as Object while its parent declares h as RenderNode, the
                // call throws.
                if (f.type != type) {
                    throw NoSuchFieldException(
                        "${owner.name}.$name 类型不符：${f.type.name} != ${type.name}",
                    )
                }
                // Made accessible here so callers can read or write private fields directly.
                f.isAccessible = true
                return f
            } catch (e: NoSuchFieldException) {
                // 类型不符抛的 NoSuchFieldException 须透传，不可被降级吞掉。
                if (e.message?.contains("类型不符") == true) throw e
                cls = cls.superclass
            }
        }
        // Reached once the superclass chain runs out and cls becomes null.
        throw NoSuchFieldException("${owner.name}.$name")
    }

    /**
     * launcher 内联 drawable 结构校验：须是 Drawable 子类，关键字段类型吻合，
     * 且存在所需的静态方法；任一条件不满足或出错时返回 false。
     */
    fun launcherInline(cl: ClassLoader?): Boolean = runCatching {
        // runCatching is inline, so these early returns leave launcherInline itself with false.
        if (cl == null) return false
        // initialize=false loads the class without running its static initializer.
        val bCls = Class.forName(Launcher17.CLASS_INLINE_DRAWABLE, false, cl)
        if (!Drawable::class.java.isAssignableFrom(bCls)) return false
        checkedField(bCls, Launcher17.FIELD_BLUR_SHADER_PAINT, Paint::class.java)
        checkedField(bCls, Launcher17.FIELD_RENDER_NODE, RenderNode::class.java)
        checkedField(bCls, Launcher17.FIELD_DRAWABLE_PATH, Path::class.java)
        checkedField(bCls, Launcher17.FIELD_ENABLE_BLUR_SHADER, Boolean::class.javaPrimitiveType!!)
        // 查找静态 void a(x)，其唯一参数类型可接收本类实例
        var found = false
        for (m in bCls.declaredMethods) {
            if (m.name != "a") continue
            if (!Modifier.isStatic(m.modifiers)) continue
            if (m.returnType != Void.TYPE) continue
            if (m.parameterTypes.size != 1) continue
            // Passes when the parameter type is bCls itself or a supertype of it.
            if (!m.parameterTypes[0].isAssignableFrom(bCls)) continue
            found = true
            break
        }
        if (!found) return false
        true
    }.getOrDefault(false)

    /** launcher 是否带原生窗口倾斜：`ZuyqaWindowTilt.isEnabled` 与 `ZuyqaAnimationTuning.getInt` 均可反射到时为 true。 */
    fun nativeTilt(cl: ClassLoader): Boolean = try {
        Class.forName("com.android.quickstep.util.animation.ZuyqaWindowTilt", false, cl).getMethod("isEnabled")
        Class.forName("com.android.common.util.ZuyqaAnimationTuning", false, cl)
            .getMethod("getInt", Context::class.java, String::class.java, Int::class.javaPrimitiveType)
        true
    } catch (t: Throwable) {
        false
    }

    /** launcher 内联 drawable 的类名、字段名与字段类型。 */
    object Launcher17 {
        const val CLASS_CORNER_TYPE = "com.oplus.posteffect.params.CornerType"
        const val CLASS_INLINE_DRAWABLE = "com.oplus.posteffect.drawable.b"
        const val FIELD_BLUR_SHADER_PAINT = "M"
        const val FIELD_CORNER_TYPE_CONIC = "c"
        const val FIELD_DRAWABLE_PATH = "i"
        const val FIELD_ENABLE_BLUR_SHADER = "a"
        const val FIELD_PAINT = "f"
        const val FIELD_PAINT_ALPHA = "F"
        const val FIELD_RENDER_NODE = "h"

        /**
         * Expected types keyed by field name; Int::class.java and javaPrimitiveType here both name
         * the primitive types int and boolean.
         */
        val FIELD_TYPES: Map<String, Class<*>> = mapOf(
            FIELD_BLUR_SHADER_PAINT to Paint::class.java,
            FIELD_PAINT to Paint::class.java,
            FIELD_RENDER_NODE to RenderNode::class.java,
            FIELD_DRAWABLE_PATH to Path::class.java,
            FIELD_PAINT_ALPHA to Int::class.java,
            FIELD_ENABLE_BLUR_SHADER to Boolean::class.javaPrimitiveType!!,
        )
    }
}
