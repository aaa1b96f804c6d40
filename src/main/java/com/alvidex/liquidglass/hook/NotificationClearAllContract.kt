/*
 * Checks by reflection that a callback class has an expected shape: it is a Consumer with exactly
 * three instance fields, one of the stack type, one primitive boolean and at least one of a
 * Consumer type, plus a single concrete void accept(Object). It returns those members opened for
 * reflective access, or null as soon as any check fails.
 */
package com.alvidex.liquidglass.hook

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.function.Consumer

internal object NotificationClearAllContract {
    data class Route(val method: Method, val owner: Field, val close: Field)

    fun resolve(callback: Class<*>, stack: Class<*>): Route? {
        if (!Consumer::class.java.isAssignableFrom(callback)) return null
        val fields = callback.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }
        /**
         * singleOrNull returns null for zero or several matches, so a second field of the stack
         * type rejects the class instead of picking one of the two.
         */
        val owner = fields.singleOrNull { it.type == stack } ?: return null
        val close = fields.singleOrNull { it.type == Boolean::class.javaPrimitiveType } ?: return null
        if (fields.size != 3 || fields.none { Consumer::class.java.isAssignableFrom(it.type) }) return null
        val method = callback.declaredMethods.singleOrNull {
            it.name == "accept" && it.returnType == Void.TYPE && it.parameterTypes.contentEquals(arrayOf(Any::class.java)) &&
                !Modifier.isAbstract(it.modifiers)
        } ?: return null
        owner.isAccessible = true
        close.isAccessible = true
        method.isAccessible = true
        return Route(method, owner, close)
    }
}
