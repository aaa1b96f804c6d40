/*
 * Decides whether a wrapper object belongs to the volume panel, so that its system clip mask is
 * kept, and records content targets that must stay intact. preserveMask reads the wrapper's
 * getHostViewName field by reflection, finds a View among that host's fields, and walks the View's
 * parents looking for a class in one of the two volume packages. Positive answers are memoized in
 * decisions, which protectNativeContent can also fill directly. nativeContents is the set that
 * preservesContent consults. Both maps hold their keys weakly and are wrapped for synchronized
 * access.
 */
package com.alvidex.liquidglass.hook

import android.os.SystemClock
import android.view.View
import com.alvidex.liquidglass.log.Lg
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/** 识别音量面板相关的 wrapper，保留其系统裁剪遮罩与原生内容。 */
object VolumeMaskGuard {

    private const val TAG = "lg-volume"
    /**
     * Minimum gap per log key: a repeat within 2000 ms of the last logged time for that key is
     * dropped.
     */
    private const val THROTTLE_MS = 2000L

    /**
     * Only true is ever stored here, so a wrapper judged false is inspected again by reflection on
     * every preserveMask call.
     */
    private val decisions = Collections.synchronizedMap(WeakHashMap<Any, Boolean>())
    private val nativeContents = Collections.synchronizedMap(WeakHashMap<Any, Boolean>())
    /**
     * Last logged uptime for each throttle key.
     */
    private val throttleAt = ConcurrentHashMap<String, Long>()

    /** 将 wrapper 记为保留遮罩，并把 target 记为需保持完整的原生内容。 */
    fun protectNativeContent(wrapper: Any?, target: Any) {
        // A null wrapper skips the mask decision, but the target is still recorded as native
        // content.
        wrapper?.let { decisions[it] = true }
        nativeContents[target] = true
        logThrottled(
            "volume-native",
            "音量宿主已隔离 wrapper=${wrapper?.javaClass?.simpleName} target=${target.javaClass.simpleName}"
        )
    }

    fun preservesContent(target: Any): Boolean = nativeContents.containsKey(target)

    fun isVolumeClass(name: String): Boolean =
        name.startsWith("com.oplus.systemui.volume.") ||
            name.startsWith("com.android.systemui.volume.")

    fun isVolumeHost(host: View?): Boolean {
        var current = host
        // Checks the host itself plus up to nine ancestors. A chain of ten non-volume views, or a
        // parent that is not a View, ends the walk with false.
        repeat(10) {
            if (current == null) return false
            if (isVolumeClass(current.javaClass.name)) return true
            current = current.parent as? View
        }
        return false
    }

    /** wrapper 的 getHostViewName 宿主（或其 hostView 子项）在音量体系内。 */
    @Suppress("SwallowedException")
    fun preserveMask(wrapper: Any): Boolean {
        // A cached true returns at once without any reflection.
        decisions[wrapper]?.let { return it }
        val result = runCatching {
            val field = wrapper.javaClass.getDeclaredField("getHostViewName").apply { isAccessible = true }
            val host = field.get(wrapper)
            // The sequence is lazy: firstOrNull stops at the first non-static field that is a
            // View, or that holds an object with a View-typed hostView field. A failure while
            // reading one field only drops that field.
            val hostViews = host?.javaClass?.declaredFields
                ?.asSequence()
                ?.filterNot { Modifier.isStatic(it.modifiers) }
                ?.mapNotNull {
                    runCatching {
                        it.isAccessible = true
                        val value = it.get(host)
                        when (value) {
                            is View -> value
                            else -> value?.javaClass?.getDeclaredField("hostView")
                                ?.apply { isAccessible = true }
                                ?.get(value) as? View
                        }
                    }.getOrNull()
                }
            // Only that first candidate is tested. A null host or no candidate gives false, and
            // any reflection error, such as a missing getHostViewName field, also ends as false
            // via getOrDefault.
            hostViews?.firstOrNull()?.let(::isVolumeHost) ?: false
        }.getOrDefault(false)
        if (result) decisions[wrapper] = true
        return result
    }

    fun shouldProtectNative(wrapper: Any): Boolean = preserveMask(wrapper)

    private fun logThrottled(key: String, message: String, error: Throwable? = null) {
        val now = SystemClock.uptimeMillis()
        val last = throttleAt[key]
        if (last != null && now - last < THROTTLE_MS) return
        throttleAt[key] = now
        // Once more than 64 keys are tracked, the whole map is dropped, so throttling restarts for
        // every key.
        if (throttleAt.size > 64) throttleAt.clear()
        if (error != null) Lg.w(TAG, "[$key] $message", error) else Lg.i(TAG, "[$key] $message")
    }
}
