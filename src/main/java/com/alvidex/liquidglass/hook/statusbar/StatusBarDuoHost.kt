/*
 * Maintains one self-drawn horizontal block of three text cells next to the battery view in a
 * SystemUI status bar, or next to the status-icons view when there is no battery view. The cells
 * show mobile signal bars, a WiFi label and the battery percentage. sync attaches or moves the
 * block while duoEnable is on and calls detach when it is off, and every sync refreshes the cells
 * through update. The block and the dark-icon dispatcher are both held only by weak references, so
 * a collected block is rebuilt on the next sync. Until onDispatcher has run, or after the
 * dispatcher is collected, the text is tinted white.
 */
package com.alvidex.liquidglass.hook.statusbar

import android.content.Context
import android.graphics.Color
import android.os.BatteryManager
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.alvidex.liquidglass.log.Lg
import java.lang.ref.WeakReference

/**
 * 双卡宿主（duo）：duoEnable 时在电池位旁放一块自绘的 移动信号 / WiFi / 电量 组合，
 * 取代 StatusBarEnforcer 隐藏掉的系统格子；颜色跟随 DarkIconDispatcherImpl 的深浅色状态。
 */
object StatusBarDuoHost {

    private const val TAG = "LgStatusBar"

    /**
     * Written by onDispatcher and read reflectively by iconTint; being weak, it does not keep the
     * dispatcher alive.
     */
    private var dispatcherRef: WeakReference<Any>? = null
    private var blockRef: WeakReference<LinearLayout>? = null

    /** 记下 SystemUI 的深浅色分发器，供着色 */
    fun onDispatcher(dispatcher: Any) {
        dispatcherRef = WeakReference(dispatcher)
        Lg.i(TAG, "sb-duo dispatcher=${dispatcher.javaClass.simpleName}")
    }

    /** 开启时挂上（或刷新）组合块，关闭时卸下 */
    fun sync(root: View, cfg: StatusBarConfig) {
        if (!cfg.duoEnable) {
            detach()
            return
        }
        // 电池位所在容器；无电池视图时退到图标容器旁
        val anchor = find(root, "battery") ?: find(root, "statusIcons") ?: return
        val parent = anchor.parent as? ViewGroup ?: return
        // Reuses the remembered block while it is still reachable; otherwise builds a new
        // three-cell block and remembers it weakly.
        val block = blockRef?.get() ?: create(root.context).also { blockRef = WeakReference(it) }
        // The block is moved only when it sits under a different parent, and it is inserted
        // directly after the anchor, so repeated syncs on the same layout add or remove nothing.
        if (block.parent !== parent) {
            (block.parent as? ViewGroup)?.removeView(block)
            parent.addView(block, parent.indexOfChild(anchor) + 1)
            Lg.i(TAG, "sb-duo attach parent=${parent.javaClass.simpleName}")
        }
        update(block)
    }

    fun detach() {
        // Returns early when no block is remembered or it was collected; the reference is cleared
        // first so the next enabled sync builds a fresh block.
        val block = blockRef?.get() ?: return
        blockRef = null
        runCatching { (block.parent as? ViewGroup)?.removeView(block) }
        Lg.i(TAG, "sb-duo detach")
    }

    private fun create(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The cells are addressed by index in update: 0 is signal, 1 is WiFi and 2 is battery.
        repeat(3) { addView(TextView(ctx).apply { textSize = 12f; setPadding(4, 0, 4, 0) }) }
    }

    // 三格：移动信号格数、WiFi（未连接时隐藏）、电量百分比；只在内容变化时写入，避免布局循环
    private fun update(block: LinearLayout) {
        val ctx = block.context
        // A missing service, missing signal info or a thrown exception all become level 0, which
        // renders four dots; level 2 renders the first two bar glyphs followed by two dots.
        val level = runCatching {
            (ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.signalStrength?.level
        }.getOrNull() ?: 0
        // An unavailable capacity, or one outside 0..100, becomes null and is shown as "--%".
        val battery = runCatching {
            (ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }.getOrNull()?.takeIf { it in 0..100 }
        val texts = listOf(
            "▂▄▆█".take(level).padEnd(4, '·'),
            "WiFi",
            battery?.let { "$it%" } ?: "--%",
        )
        val tint = iconTint()
        texts.forEachIndexed { i, s ->
            val cell = block.getChildAt(i) as? TextView ?: return@forEachIndexed
            if (cell.text.toString() != s) cell.text = s
            if (cell.currentTextColor != tint) cell.setTextColor(tint)
        }
        // The WiFi cell's visibility comes from StatusBarState.wifiConnected on every update,
        // independently of its fixed text.
        val wifi = if (StatusBarState.wifiConnected()) View.VISIBLE else View.GONE
        block.getChildAt(1)?.let { if (it.visibility != wifi) it.visibility = wifi }
    }

    // DarkIconDispatcherImpl.mIconTint：当前状态栏图标颜色；取不到按浅色（白）
    private fun iconTint(): Int = runCatching {
        val d = dispatcherRef?.get() ?: return@runCatching Color.WHITE
        // Reads the private int field by reflection; any failure, such as a missing field or
        // denied access, is caught by runCatching and yields white.
        val f = d.javaClass.getDeclaredField("mIconTint")
        f.isAccessible = true
        f.getInt(d)
    }.getOrDefault(Color.WHITE)

    private fun find(root: View, name: String): View? {
        // A resource id of 0 means the name did not resolve, so findViewById is not called.
        val id = StatusBarCompat.id(name)
        return if (id == 0) null else root.findViewById<View>(id)
    }
}
