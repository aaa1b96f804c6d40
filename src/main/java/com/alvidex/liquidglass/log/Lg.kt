/*
 * A thin logging facade that writes every message under the single Android tag LiquidGlass with
 * the caller's tag in brackets, so i("LgStatusBar", "x") logs "[LgStatusBar] x"; processContext
 * only delegates to resolveAppContext.
 */
package com.alvidex.liquidglass.log

import android.content.Context
import android.util.Log
import com.alvidex.liquidglass.debug.resolveAppContext

/**
 * 模块统一日志：全部走 Android 标签 LiquidGlass（LogCapture 默认只留它与 AppRuntime），
 * 调用方的 tag 放进消息前缀。
 */
object Lg {
    private const val ANDROID_TAG = "LiquidGlass"

    fun i(tag: String, msg: String) {
        Log.i(ANDROID_TAG, "[$tag] $msg")
    }

    fun d(tag: String, msg: String) {
        Log.d(ANDROID_TAG, "[$tag] $msg")
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        Log.w(ANDROID_TAG, "[$tag] $msg", tr)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(ANDROID_TAG, "[$tag] $msg", tr)
    }

    /** 当前进程的 Application Context（宿主进程里即宿主应用）；取不到为 null。 */
    fun processContext(): Context? = resolveAppContext()
}
