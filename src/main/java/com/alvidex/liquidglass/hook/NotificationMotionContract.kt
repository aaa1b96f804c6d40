/*
 * Maps a class's declared methods onto swipe-motion events by method name, so several names can
 * share one event. It keeps only concrete void methods that take a View-assignable parameter, and
 * it records where that parameter sits so callers can read the view from the call's arguments.
 */
package com.alvidex.liquidglass.hook

import android.view.View
import java.lang.reflect.Method
import java.lang.reflect.Modifier

internal object NotificationMotionContract {
    enum class Event { PREPARE, REQUEST, ACCEPT, CANCEL, COMMIT, ABORT }
    data class Route(val method: Method, val index: Int, val event: Event)

    fun routes(type: Class<*>): List<Route> = type.declaredMethods.mapNotNull { method ->
        val event = when (method.name) {
            "onDownUpdate"          -> Event.PREPARE
            "dismissChild", "superDismissChild", "dismiss" -> Event.REQUEST
            "onSwipeOutAnimStart"   -> Event.ACCEPT
            "snapChild", "snapOpen", "snapClosed", "onChildSnappedBack" -> Event.CANCEL
            "handleChildViewDismissed", "onChildDismissed" -> Event.COMMIT
            "onChildNotDismissed"   -> Event.ABORT
            else -> null
        } ?: return@mapNotNull null
        /**
         * The first View-assignable parameter wins; for example, a (Int, View, View) signature
         * gives index 1.
         */
        val index = method.parameterTypes.indexOfFirst { View::class.java.isAssignableFrom(it) }
        if (index < 0 || method.returnType != Void.TYPE || Modifier.isAbstract(method.modifiers)) return@mapNotNull null
        Route(method, index, event)
    }
}
