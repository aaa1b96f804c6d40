/*
 * Shared reflection helpers: an exact class-name test for the wide tile, and a field lookup that
 * walks up superclasses.
 */
package com.alvidex.liquidglass.hook

import java.lang.reflect.Field

/** 控制中心视觉表面共享的静态策略。 */
internal object QsSurfacePolicy {
    private const val WIDE_TILE =
        "com.oplus.systemui.plugins.qs.customize.view.tile.OplusQSResizeableTileViewTwoXOne"

    /**
     * Exact name match, so subclasses do not count.
     */
    fun isWideTile(name: String): Boolean = name == WIDE_TILE

    /**
     * Returns the nearest declared match, made accessible. It throws naming type.field if none is
     * found.
     */
    fun field(type: Class<*>, name: String): Field {
        var cursor: Class<*>? = type
        while (cursor != null) {
            try {
                return cursor.getDeclaredField(name).apply { isAccessible = true }
            } catch (_: NoSuchFieldException) {
                cursor = cursor.superclass
            }
        }
        throw NoSuchFieldException("${type.name}.$name")
    }
}
