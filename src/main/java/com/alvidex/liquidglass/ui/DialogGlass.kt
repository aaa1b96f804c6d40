/*
 * Registers each dialog's on-screen window area with SfGlassChannel so a glass effect can be drawn
 * behind it, but only when the remote prefs have render_mode "sf" and glass_enable on. arm checks
 * those prefs and adds one to a counter shared by all dialogs. It then declares the decor's region
 * once the decor has a non-zero size, and declares it again every CLAIM_KEEP_MS while the decor
 * stays attached. When the decor detaches, the counter goes down by one, and when it reaches zero
 * the whole session's glass is switched off.
 */
package com.alvidex.liquidglass.ui

import android.app.Dialog
import android.view.View
import android.view.ViewTreeObserver
import com.alvidex.liquidglass.App
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.log.Lg
import com.alvidex.liquidglass.sf.SfGlassChannel

/**
 * 弹窗毛玻璃：仅在当前渲染模式为 sf 且毛玻璃开关 ON 时起作用。
 * decor 尺寸有效后向 SF 上报弹窗区域并在弹窗开着时持续续认领；decor detach 时撤回，最后一个弹窗关闭时整体退出。
 */
object DialogGlass {

    private const val TAG = "DialogGlass"
    private const val CLAIM_KEEP_MS = 2_000L

    // 全局弹窗计数，归零 = 所有弹窗收起 → SF 总撤回。
    private var activeCount = 0

    /**
     * Each call that gets past the checks adds one to activeCount and one detach listener that
     * takes it away again, so arms and withdraws stay paired per call.
     */
    fun arm(dialog: Dialog) {
        val service = App.serviceRef
        // Any exception while reading prefs is treated like a missing service: the dialog is
        // skipped and the counter is left untouched.
        val p = runCatching {
            if (service != null) Prefs.remote(service) else null
        }.getOrElse { e ->
            Lg.w(TAG, "prefs read failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
        if (p == null) { Lg.i(TAG, "skip: framework not ready"); return }
        // A missing render_mode counts as "app", so only an explicit "sf" enables glass, whereas a
        // missing glass_enable counts as on.
        val mode = p.getString("render_mode", "app") ?: "app"
        if (mode != "sf") { Lg.i(TAG, "skip: mode=$mode"); return }
        if (!p.getBoolean("glass_enable", true)) { Lg.i(TAG, "skip: glass switch off"); return }
        val decor = dialog.window?.decorView ?: run { Lg.i(TAG, "skip: no decor view"); return }

        // The counter is raised only after every check passes, because skipped dialogs never get
        // the detach listener that would lower it.
        activeCount++
        val dialogId = System.identityHashCode(dialog)
        declareWhenLaidOut(decor, dialogId)
        armWithdraw(decor)
        Lg.i(TAG, "armed id=$dialogId count=$activeCount")
    }

    /** decor 尚未布局时尺寸为 0，等首次拿到有效尺寸后再上报。 */
    private fun declareWhenLaidOut(decor: View, id: Int) {
        // Declare at once if the size is already valid; otherwise wait for a layout pass that
        // produces one.
        if (decor.width > 0 && decor.height > 0) {
            declare(decor, id)
            return
        }
        // lateinit lets the lambda refer to itself so it can unregister itself.
        lateinit var listener: ViewTreeObserver.OnGlobalLayoutListener
        listener = ViewTreeObserver.OnGlobalLayoutListener {
            if (decor.width > 0 && decor.height > 0) {
                // The listener is removed before declaring, so later layout passes don't report the
                // region again; declare keeps its claim alive on its own.
                decor.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                declare(decor, id)
            }
        }
        decor.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private fun declare(decor: View, id: Int) {
        try {
            val loc = IntArray(2)
            decor.getLocationOnScreen(loc)
            val w = decor.width
            val h = decor.height
            // The corner radius is one eighth of the shorter side, so an 800x400 decor gets 50f.
            val corner = minOf(w, h) / 8f
            // Position and size are read again on every call, so each re-declaration picks up a
            // moved or resized decor.
            SfGlassChannel.claimForDraw(id, loc[0].toFloat(), loc[1].toFloat(), w.toFloat(), h.toFloat(), corner, decor)
            Lg.i(TAG, "declare id=$id pos=(${loc[0]},${loc[1]}) size=${w}x$h corner=$corner")
            // SF 侧 watchdog 会撤掉 5 秒无认领的区域：弹窗开着就每 CLAIM_KEEP_MS 续一次认领。
            decor.postDelayed({ if (decor.isAttachedToWindow) declare(decor, id) }, CLAIM_KEEP_MS)
        } catch (e: Throwable) {
            Lg.w(TAG, "declare failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun armWithdraw(decor: View) {
        decor.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                // The listener removes itself, so a decor that is attached and detached again
                // withdraws only once per arm.
                v.removeOnAttachStateChangeListener(this)
                withdraw()
            }
        })
    }

    private fun withdraw() {
        // coerceAtLeast keeps the counter from going negative when withdraws outnumber arms.
        activeCount = (activeCount - 1).coerceAtLeast(0)
        if (activeCount == 0) {
            // Nothing is sent for a single closed dialog while others stay open; only its
            // re-declare loop stops, since the decor is no longer attached.
            SfGlassChannel.sessionGlassOff("dialog-dismiss")
            Lg.i(TAG, "withdraw: last dialog closed, retract")
        } else {
            Lg.i(TAG, "withdraw: $activeCount dialog(s) still open")
        }
    }
}
