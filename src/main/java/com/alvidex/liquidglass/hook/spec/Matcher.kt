/*
 * Turns a MatchSpec into a reflected Method. It loads the class and each parameter type through
 * the given class loader without running static initializers, finds the method by exact signature
 * and optionally makes it accessible. It then checks the return type. Missing names, classes or
 * methods throw instead of returning null.
 */
package com.alvidex.liquidglass.hook.spec

import java.lang.reflect.Method

object Matcher {
    fun resolveMethod(classLoader: ClassLoader, match: MatchSpec): Method {
        val className = match.className
            ?: throw IllegalArgumentException("match.className required (method=${match.methodName})")
        val methodName = match.methodName
            ?: throw IllegalArgumentException("match.methodName required (class=$className)")
        val clazz = Class.forName(className, false, classLoader)
        // Parameter types map one-to-one, in order, onto the signature, so an empty list matches
        // only a no-argument method.
        val paramTypes: Array<Class<*>> = match.params.map { resolveType(classLoader, it) }.toTypedArray()
        // Declared lookup finds non-public methods but not inherited ones; getMethod finds only
        // public ones, inherited included, so a protected target (onDraw) falls back to the declared lookup.
        val method = if (match.declared) {
            clazz.getDeclaredMethod(methodName, *paramTypes)
        } else {
            runCatching { clazz.getMethod(methodName, *paramTypes) }.getOrElse { clazz.getDeclaredMethod(methodName, *paramTypes) }
        }
        if (match.accessible) method.isAccessible = true
        match.returnType?.let { expected ->
            val actual = method.returnType
            // Either naming form is accepted: a float array may be written "[F" or "float[]", and
            // a nested class "a.B$C" or "a.B.C".
            if (actual.name != expected && actual.canonicalName != expected) {
                throw NoSuchMethodException(
                    "$className#$methodName returnType $actual != $expected"
                )
            }
        }
        return method
    }

    /**
     * Primitive keywords map to primitive classes; any other name, including binary array names
     * like "[I", goes through Class.forName.
     */
    private fun resolveType(classLoader: ClassLoader, name: String): Class<*> = when (name) {
        "int" -> Int::class.javaPrimitiveType!!
        "long" -> Long::class.javaPrimitiveType!!
        "float" -> Float::class.javaPrimitiveType!!
        "double" -> Double::class.javaPrimitiveType!!
        "boolean" -> Boolean::class.javaPrimitiveType!!
        "char" -> Char::class.javaPrimitiveType!!
        "byte" -> Byte::class.javaPrimitiveType!!
        "short" -> Short::class.javaPrimitiveType!!
        "void" -> Void.TYPE
        else -> Class.forName(name, false, classLoader)
    }
}
