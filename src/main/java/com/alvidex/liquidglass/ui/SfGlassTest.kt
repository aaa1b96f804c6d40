/*
 * Shows a centered test rectangle through SfGlassChannel and opens a dialog on the settings
 * Activity, so the user can judge by eye whether that area gets the liquid glass effect. attach
 * must run first to store the host weakly. show reads the host's display metrics and decor
 * position on the calling thread, sends one frame on the channel's IO path, then posts back to the
 * main looper to show the dialog and report the text. onDone is called exactly once per show call.
 */
package com.alvidex.liquidglass.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.alvidex.liquidglass.R
import com.alvidex.liquidglass.log.Lg
import com.alvidex.liquidglass.sf.SfGlassChannel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference

/**
 * 视效验证工具：直接下发一个居中的测试框，并在设置页弹窗说明，
 * 让用户肉眼判断该区域「有无液态玻璃效果」。
 * 下发走 [SfGlassChannel]。attach 抓设置页为弹窗宿主，show 后台下发 + 回主线程弹框。
 */
object SfGlassTest {
    private const val TAG = "SfGlassTest"

    /** 弹窗宿主：设置页 Activity（弱引用，不阻断页面回收）。 */
    @Volatile
    private var hostRef: WeakReference<Activity>? = null

    private val main = Handler(Looper.getMainLooper())

    /** 抓取设置页作弹窗宿主。 */
    fun attach(activity: Activity) {
        hostRef = WeakReference(activity)
    }

    /**
     * 后台直接下发一帧测试框 → 回主线程把结果弹成测试窗。
     * [onDone] 收到结果文案（宿主不可用时直接收到失败文案，不弹框）。
     */
    fun show(onDone: (String) -> Unit) {
        // The host counts only while it is alive and not finishing. Otherwise onDone gets the
        // failure text at once, on the calling thread, and no frame is sent.
        val host = hostRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
        if (host == null) {
            onDone("下发失败：没有可用的设置页（宿主 Activity 未注入）")
            return
        }
        val dm = host.resources.displayMetrics
        val resW = dm.widthPixels
        val resH = dm.heightPixels
        // Example on a 1080x2400 screen: the box is 756x720, x = 162, y = 840, radius = 720/4 =
        // 180.
        val visibleW = resW * 0.70f
        val visibleH = resH * 0.30f
        val x = (resW - visibleW) / 2f
        // 35% plus the 30% box height leaves 35% below it, so the box is vertically centered too.
        val y = resH * 0.35f
        // 圆角取测试框短边的四分之一
        val radius = minOf(visibleW, visibleH) / 4f
        val dec = host.window.decorView
        // The decor view's on-screen offset goes to the channel as cx and cy, alongside the box
        // geometry.
        val loc = IntArray(2).also { dec.getLocationOnScreen(it) }
        val cx = loc[0].toFloat()
        val cy = loc[1].toFloat()
        SfGlassChannel.postIo {
            val r = SfGlassChannel.sendFrameSync(dec, x, y, visibleW, visibleH, radius, cx, cy)
            val msg = if (r.ok) {
                "测试框已直调下发（${visibleW.toInt()}x${visibleH.toInt()} 居中），观察该区域是否出现玻璃效果；无玻璃=模块/引擎侧未就绪"
            } else {
                "下发失败：${r.err}"
            }
            Lg.i(TAG, "test frame: $msg")
            main.post {
                // Building or showing the dialog may throw, so it is caught and onDone(msg) below
                // still runs.
                try {
                    val title = host.getString(R.string.settings_sf_test_box)
                    MaterialAlertDialogBuilder(host)
                        .setMessage("$title\n$msg")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                } catch (t: Throwable) {
                    Lg.w(TAG, "show test box failed ${t.javaClass.simpleName}", t)
                }
                onDone(msg)
            }
        }
    }
}
