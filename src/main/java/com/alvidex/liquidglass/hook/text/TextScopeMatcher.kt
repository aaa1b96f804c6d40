/*
 * Predicates that decide whether a text view should be recolored. Some look at the screen position
 * against the glass regions registered in BlurDrawHook. Others look at the class names of the
 * view's ancestors, its resource entry name, or whether its root view is a heads-up window root.
 * The status bar height is resolved from system resources and then kept. Status-bar host verdicts
 * are cached per class name in a concurrent map, so repeated walks up the same view hierarchy
 * avoid string matching.
 */
package com.alvidex.liquidglass.hook.text

import android.content.res.Resources
import android.view.View
import com.alvidex.liquidglass.hook.BlurDrawHook
import com.alvidex.liquidglass.log.Lg
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * 文字颜色 hook 的作用域判定助手：各谓词只读 [BlurDrawHook] 的注册表 / 开关与本地缓存，
 * 用来判断一条 TextView 是否该被改色。
 */
object TextScopeMatcher {

    private const val TAG = "LiquidGlass"

    /** 类名 → 是否状态栏宿主类 的缓存。 */
    private val statusBarHostClassCache = ConcurrentHashMap<String, Boolean>()

    /**
     * 该 (x, y) 是否落在任何已注册的 glass 区域内？状态栏高度带（y < 状态栏底边）一律判为不在区域内。
     */
    fun isOverGlassRegion(screenX: Int, screenY: Int): Boolean {
        val sbH = statusBarBottom()
        // Example: with a 96 px status bar, a point at y=50 is never over glass even if a region
        // covers it. When the height is -1 or 0, no strip is excluded.
        if (sbH > 0 && screenY < sbH) return false
        for (entry in BlurDrawHook.screenRegionMap.values) {
            val r = entry.region
            // All four edges are inclusive, so a point exactly on a region's right or bottom edge
            // counts. The first region that matches ends the scan.
            if (screenX >= r.left && screenX <= r.right &&
                screenY >= r.top && screenY <= r.bottom
            ) return true
        }
        return false
    }

    /**
     * 状态栏底边对应的屏幕 y（px），从系统资源 status_bar_height 解析一次后缓存；失败为 -1，
     * 此时不排除状态栏高度带。
     */
    private var statusBarBottomPx: Int = -1
    private fun statusBarBottom(): Int {
        // Only -1 triggers another resolve. A failed or missing resource is therefore retried on
        // every call, while a resolved 0 is kept.
        if (statusBarBottomPx >= 0) return statusBarBottomPx
        statusBarBottomPx = runCatching {
            val res = Resources.getSystem()
            val id = res.getIdentifier("status_bar_height", "dimen", "android")
            if (id > 0) res.getDimensionPixelSize(id) else -1
        }.getOrElse {
            Lg.e(TAG, "text-contrast: resolve status_bar_height failed, status-bar strip exclusion disabled", it)
            -1
        }
        if (statusBarBottomPx > 0) {
            Lg.i(TAG, "text-contrast: status_bar_height=$statusBarBottomPx px, status-bar strip excluded from glass-region (text never recolored)")
        }
        return statusBarBottomPx
    }

    /**
     * 该 View 或其任一祖先的类名是否属于状态栏容器？按类名缓存判定结果。
     */
    fun isInStatusBarArea(textView: View): Boolean {
        var v: View? = textView
        while (v != null) {
            val name = v.javaClass.name
            // Matching is by substring of the fully qualified class name, so any class whose name
            // contains one of these fragments matches.
            val host = statusBarHostClassCache.getOrPut(name) {
                name.contains("PhoneStatusBarView") ||
                    name.contains("KeyguardStatusBarView") ||
                    name.contains("StatusBarWindowView") ||
                    name.contains("StatusBarContainer") ||
                    name.contains("StatusIconContainer")
            }
            if (host) return true
            // The walk ends when a parent is not a View, as happens at the top of a window.
            v = v.parent as? View
        }
        return false
    }

    /** 该 View 的资源名是否为 oplus_expand_button_number；无 id 或查询失败返回 false。 */
    fun isExpandButtonNumber(tv: View): Boolean {
        // Views without an assigned id skip the resource lookup entirely.
        if (tv.id <= 0) return false
        return runCatching {
            tv.resources.getResourceEntryName(tv.id) == "oplus_expand_button_number"
        }.getOrElse { false }
    }

    /** 该 View 的根 View 是否为 heads-up 窗口根（由 [BlurDrawHook.isHeadsUpRootView] 判定）。 */
    fun isInHeadsUpWindow(textView: View): Boolean = runCatching {
        val rv = textView.rootView ?: return@runCatching false
        BlurDrawHook.isHeadsUpRootView(rv)
    }.getOrElse { false }

    /** 该 View 是否处于 heads-up 窗口内。 */
    fun isHeadsUpBgView(view: View): Boolean = isInHeadsUpWindow(view)

    /** heads-up 文字跟随开关打开且 View 处于 heads-up 窗口内。 */
    fun isHeadsUpTextFollowArea(textView: View): Boolean =
        BlurDrawHook.headsUpTextFollowEnabled && isInHeadsUpWindow(textView)

    /** 颜色是否为中性色：alpha ≥ 128 且 R/G/B 两两差值都不超过 24。 */
    fun isNeutralTextColor(color: Int): Boolean {
        if (((color ushr 24) and 0xFF) < 128) return false
        val r = (color ushr 16) and 0xFF
        val g = (color ushr 8) and 0xFF
        val b = color and 0xFF
        // Example: 0xFF808890 gives r=128, g=136, b=144, with differences 8, 8 and 16, so it is
        // neutral. 0xFF8080A0 has r−b = 32, so it is not.
        return abs(r - g) <= 24 && abs(g - b) <= 24 && abs(r - b) <= 24
    }
}
