package com.alvidex.liquidglass.hook

/**
 * 桌面时钟锚定跨进程广播协议常量（Launcher → SystemUI）。
 *
 * 显式广播（带目标包名），目标包名固定为 com.android.systemui。
 */
object DesktopClockProtocol {

    /** 广播动作。 */
    const val ACTION = "com.alvidex.liquidglass.action.DESKTOP_CLOCK_ANCHOR"

    /** bool 显示/隐藏。 */
    const val EXTRA_VISIBLE = "visible"

    /** float 锚点中心 x。 */
    const val EXTRA_CENTER_X = "cx"

    /** float 锚点中心 y。 */
    const val EXTRA_CENTER_Y = "cy"

    /** float 缩放。 */
    const val EXTRA_SCALE = "scale"

    /** int widget 像素宽。 */
    const val EXTRA_WIDGET_W = "widgetW"

    /** int widget 像素高。 */
    const val EXTRA_WIDGET_H = "widgetH"

    /** int 发送侧屏幕像素宽。 */
    const val EXTRA_SCREEN_W = "screenW"

    /** int 发送侧屏幕像素高。 */
    const val EXTRA_SCREEN_H = "screenH"

    /** String 触发来源。 */
    const val EXTRA_REASON = "reason"

    /** Launcher 包名。 */
    const val LAUNCHER_PKG = "com.android.launcher"

    /** SystemUI 包名，广播目标。 */
    const val SYSTEMUI_PKG = "com.android.systemui"
}
