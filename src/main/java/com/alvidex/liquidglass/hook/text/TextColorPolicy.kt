/*
 * Picks the text color for a TextView drawn over the hooked glass UI, returning a full ARGB value
 * or null to keep the original. The rules are tried in a fixed order. forceWhite applies when it
 * is enabled and the text sits over a glass region or in a heads-up window. headsupFollow comes
 * next, and contrast applies over glass regions. Both later rules map the system QS color state to
 * black or white while keeping the original alpha. Every decision, including none, is logged with
 * the view's short class name and screen position.
 */
package com.alvidex.liquidglass.hook.text

import android.widget.TextView
import com.alvidex.liquidglass.hook.BlurDrawHook
import com.alvidex.liquidglass.hook.spec.EngineLog
import com.alvidex.liquidglass.log.Lg
import java.lang.reflect.Method

/**
 * 文字颜色决策：四条规则（forceWhite / headsupFollow / contrast / none）+ 系统状态色注入（QsColorUtil
 * 反射）。作用域判定交给 [TextScopeMatcher]，写什么颜色由本类决定。
 */
object TextColorPolicy {

    private const val TAG = "LiquidGlass"

    /** QsColorUtil.getQsColorState 的反射句柄，由外部注入；为空时状态按 -1 处理。 */
    @Volatile
    internal var mQsColorUtilGetState: Method? = null

    /**
     * Starts at Int.MIN_VALUE so that the first state read is logged whatever its value. After
     * that, only changes are logged.
     */
    private var lastLoggedQsColorState: Int = Int.MIN_VALUE

    fun resolveReadableTextColor(
        textView: TextView,
        originalColor: Int,
        screenX: Int,
        screenY: Int
    ): Int? {
        val tvCls = textView.javaClass.name.substringAfterLast('.')
        return when {
            // 顺序：forceWhite → headsupFollow → contrast → 都不命中返回 null（保持原色）。
            BlurDrawHook.textForceWhiteEnabled &&
                (TextScopeMatcher.isOverGlassRegion(screenX, screenY) ||
                    TextScopeMatcher.isInHeadsUpWindow(textView)) -> {
                // 保留原 alpha，RGB 取遮罩文字色
                val argb =
                    (originalColor and 0xFF000000.toInt()) or (BlurDrawHook.maskTextColor and 0x00FFFFFF)
                EngineLog.log(
                    "TextColor",
                    "decide rule=forceWhite tv=$tvCls x=$screenX y=$screenY color=0x${argb.toString(16)}"
                )
                argb
            }
            TextScopeMatcher.isHeadsUpTextFollowArea(textView) -> {
                val qsInjected = systemQsColorInjected(originalColor)
                EngineLog.log(
                    "TextColor",
                    "decide rule=headsupFollow tv=$tvCls x=$screenX y=$screenY color=0x${qsInjected.toString(16)}"
                )
                qsInjected
            }
            BlurDrawHook.textContrastEnabled &&
                TextScopeMatcher.isOverGlassRegion(screenX, screenY) -> {
                val c = systemQsColorInjected(originalColor)
                EngineLog.log(
                    "TextColor",
                    "decide rule=contrast tv=$tvCls x=$screenX y=$screenY color=0x${c.toString(16)}"
                )
                c
            }
            else -> {
                EngineLog.log("TextColor", "decide rule=none tv=$tvCls x=$screenX y=$screenY")
                null
            }
        }
    }

    /**
     * 按系统 QsColorUtil 当前状态决定文字色（保留原 alpha）：
     * 0 → 黑字；1 → 白字；其他 → 原样。
     */
    private fun systemQsColorInjected(original: Int): Int {
        // Keeps the alpha byte in place. Example: 0xCC336699 gives 0xCC000000, so state 0 yields
        // 0xCC000000 and state 1 yields 0xCCFFFFFF.
        val alpha = ((original ushr 24) and 0xFF) shl 24
        return when (readQsColorState()) {
            0 -> alpha
            1 -> alpha or 0x00FFFFFF
            else -> original
        }
    }

    /** 反射读取 QsColorUtil.getQsColorState()；失败返回 -1，状态变化时记一行日志。 */
    private fun readQsColorState(): Int {
        val m = mQsColorUtilGetState ?: return -1
        // A return value that is not a Number, and any exception from invoke, both become -1. The
        // caller then keeps the original color.
        val s = try { (m.invoke(null) as? Number)?.toInt() ?: -1 } catch (t: Throwable) { -1 }
        if (s != lastLoggedQsColorState) {
            lastLoggedQsColorState = s
            Lg.i(TAG, "text-contrast: QsColorUtil.getQsColorState()=$s (0 light→dark text / 1 dark→white text / 2 null / -1 reflect fail)")
        }
        return s
    }
}
