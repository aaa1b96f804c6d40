/*
 * Turns launcher broadcasts about the desktop clock widget, plus a measurement of the status bar
 * clock view, into one HOME anchor for a clock state machine. install registers the receiver once.
 * Each broadcast goes through handle, which checks the prefs gate and the sender, then validates
 * and clamps the values into widgetAnchor. Status bar hooks call onStatusBarClock and
 * setLockClockHeightPx, which measure the view into statusBarAnchor. Both paths end in
 * applyHomeAnchor, which picks again from whichever sources are set. Shared state lives in
 * @Volatile fields and concurrent containers, and logs are rate-limited per key.
 */
package com.alvidex.liquidglass.hook

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import android.view.View
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.engine.ClockAnchor
import com.alvidex.liquidglass.engine.ClockAnchorMapper
import com.alvidex.liquidglass.engine.ClockStateMachine
import com.alvidex.liquidglass.engine.SceneState
import com.alvidex.liquidglass.engine.WidgetRectPx
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 桌面时钟锚点广播 → HOME 场景锚点，并与状态栏时钟锚点融合。
 *
 * 信任与门控：
 *  1. 门控 = master_enabled && alive_aod_handoff；
 *  2. 发送方须持有 [SENDER_PERMISSION]（系统 launcher 持有，普通应用拿不到）；能取得发送方包名时，非 launcher 来源一律丢弃；
 *  3. 锚点数值非有限则丢弃，否则夹断到合法范围。
 */
object DesktopClockAnchorBridge {

    private const val TAG = "LgClockAnchor"
    /**
     * Minimum gap between two log lines with the same key in logThrottled, unless a call passes
     * its own interval.
     */
    private const val THROTTLE_MS = 2000L
    // 门控读取结果在此时长内直接复用。
    private const val GATE_TTL_MS = 500L
    // 状态栏时钟中心 Y 的上限（归一化）；超出视为不在状态栏区域。
    private const val STATUS_BAR_MAX_CENTER_Y = 0.2f
    // 广播发送方须持有的权限：签名/特权级，桌面绑定 widget 所需，第三方应用无法获得。
    internal const val SENDER_PERMISSION = "android.permission.BIND_APPWIDGET"

    /**
     * Set in install before the first gate read. While it is null, refreshGate returns the cached
     * gateEnabled, which starts false.
     */
    @Volatile private var api: XposedInterface? = null
    /**
     * Becomes true only after registerReceiver returns, so a missing Context or a failed
     * registration lets a later install call try again.
     */
    @Volatile private var installed = false
    @Volatile private var gateEnabled = false
    /**
     * Uptime of the last gate read; 0 means never read, which forces a read whatever the TTL.
     */
    @Volatile private var gateReadAt = 0L

    /**
     * lastAnchor and lastVisible are snapshots written only by applyHomeAnchor and exposed through
     * anchorOrNull and desktopClockVisible.
     */
    @Volatile private var lastAnchor: ClockAnchor? = null
    @Volatile private var lastVisible = false
    /**
     * 0 until a positive height arrives; passed unchanged to ClockAnchorMapper.fromTargetRect on
     * every status bar measurement.
     */
    @Volatile private var lockClockHeightPx = 0f
    @Volatile private var statusBarAnchor: ClockAnchor? = null
    /**
     * Held weakly so the bridge does not keep the view alive; recomputeStatusBarAnchor measures it
     * again when the lock clock height changes.
     */
    @Volatile private var statusClockView: WeakReference<View>? = null
    /**
     * Clamped anchor from the latest visible broadcast; null after a hidden one, so HOME falls
     * back to the status bar anchor.
     */
    @Volatile private var widgetAnchor: ClockAnchor? = null
    private val receives = AtomicLong()
    private val drops = AtomicLong()
    /**
     * Last log time per key. It is cleared whole once it holds more than 128 keys, which only
     * resets throttling.
     */
    private val throttleAt = ConcurrentHashMap<String, Long>()

    /** 桌面场景时钟状态机。 */
    val machine = ClockStateMachine()

    fun install(api: XposedInterface, classLoader: ClassLoader) {
        if (installed) {
            logThrottled("dc-bridge-dup", "已挂载，跳过 recv=${receives.get()}")
            return
        }
        this.api = api
        // Reads the gate with the api just stored. The result is not used: the receiver is
        // registered whatever the gate says, and handle checks it on each broadcast.
        refreshGate()
        val ctx = Lg.processContext()?.applicationContext
        if (ctx == null) {
            Lg.e(TAG, "dc-bridge 进程 Context 为空，未注册接收器")
            return
        }
        // Any throwable from handle is caught here and counted as a drop instead of escaping
        // onReceive.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    handle(this, intent)
                } catch (t: Throwable) {
                    drops.incrementAndGet()
                    logThrottled("dc-bridge-err", "处理失败 ${t.javaClass.simpleName}: ${t.message}")
                }
            }
        }
        try {
            val filter = IntentFilter("com.alvidex.liquidglass.action.DESKTOP_CLOCK_ANCHOR")
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and above an explicit export flag is required. EXPORTED lets
                // broadcasts from other processes reach this receiver; only senders holding
                // SENDER_PERMISSION get through.
                ctx.registerReceiver(receiver, filter, SENDER_PERMISSION, null, Context.RECEIVER_EXPORTED)
            } else {
                // TIRAMISU 以下无需 flag。
                @Suppress("UnspecifiedRegisterReceiverFlag")
                ctx.registerReceiver(receiver, filter, SENDER_PERMISSION, null)
            }
            installed = true
            Lg.i(TAG, "dc-bridge 已挂 action=com.alvidex.liquidglass.action.DESKTOP_CLOCK_ANCHOR gate=${refreshGate()}")
        } catch (t: Throwable) {
            Lg.e(TAG, "dc-bridge 注册失败 ${t.javaClass.simpleName}: ${t.message}", t)
        }
    }

    /** 当前主页时钟锚点（尚未应用过锚点时为 null）。 */
    fun anchorOrNull(): ClockAnchor? = lastAnchor

    /** 最近一次主页锚点是否可见（alpha > 0.001）。 */
    fun desktopClockVisible(): Boolean = lastVisible

    /**
     * Non-positive or unchanged heights return early, so only a real change, e.g. 0 → 96f, leads
     * to a new measurement.
     */
    fun setLockClockHeightPx(px: Float) {
        if (px <= 0f) return
        if (px == lockClockHeightPx) return
        lockClockHeightPx = px
        logThrottled("dc-lock-height", "锁屏时钟高度=$px")
        recomputeStatusBarAnchor()
    }

    /**
     * With the gate closed both hide and show calls are ignored. A show whose measurement fails
     * returns before any field changes, so the previous status bar anchor stays in use.
     */
    fun onStatusBarClock(view: View, reason: String, hidden: Boolean = false) {
        if (!refreshGate()) return
        if (hidden) {
            statusClockView = null
            if (statusBarAnchor != null) {
                statusBarAnchor = null
                logThrottled("dc-status-hide", "状态栏时钟不可见 reason=$reason")
                applyHomeAnchor("status-hide")
            }
        } else {
            val anchor = measureStatusBarClock(view) ?: return
            statusClockView = WeakReference(view)
            statusBarAnchor = anchor
            logThrottled(
                "dc-status-set",
                String.format(
                    Locale.US,
                    "状态栏时钟锚点=(%.4f,%.4f) s=%.3f reason=%s",
                    anchor.centerX, anchor.centerY, anchor.scale, reason,
                ),
            )
            applyHomeAnchor(reason)
        }
    }

    /**
     * If the view was collected or never set, HOME is still recomputed from the current anchors. A
     * failed measurement here clears statusBarAnchor, unlike onStatusBarClock, which keeps the old
     * value.
     */
    private fun recomputeStatusBarAnchor() {
        val view = statusClockView?.get()
        if (view == null) {
            applyHomeAnchor("lock-height-noview")
            return
        }
        statusBarAnchor = measureStatusBarClock(view)
        applyHomeAnchor("lock-height")
    }

    /**
     * Builds a screen-space rect from getLocationOnScreen and the view size, e.g. a view at
     * (40,10) sized 100x30 gives (40,10,140,40). The root view's size stands in for the screen
     * size. A result is rejected if the mapper returns null or if its normalized centerY is above
     * 0.2.
     */
    private fun measureStatusBarClock(view: View): ClockAnchor? {
        if (!view.isShown) return null
        val w = view.width
        val h = view.height
        if (w <= 0 || h <= 0) {
            logThrottled("dc-status-size", "状态栏时钟布局未完成 ${w}x$h")
            return null
        }
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        val root = view.rootView
        val screenW = root.width.takeIf { it > 0 } ?: return null
        val screenH = root.height.takeIf { it > 0 } ?: return null
        val rect = WidgetRectPx(loc[0], loc[1], loc[0] + w, loc[1] + h)
        val anchor = ClockAnchorMapper.fromTargetRect(rect, screenW, screenH, lockClockHeightPx)
        if (anchor == null) {
            logThrottled("dc-status-rect", "状态栏时钟矩形非法 $rect screen=${screenW}x$screenH")
            return null
        }
        if (anchor.centerY > STATUS_BAR_MAX_CENTER_Y) {
            logThrottled("dc-status-pos", "非状态栏区域 centerY=${anchor.centerY}")
            return null
        }
        return anchor
    }

    /**
     * pickHomeAnchor always returns an anchor here, even when both sources are null. The anchor is
     * stamped with uptime for the state machine, then cached; any alpha above 0.001 counts as
     * visible.
     */
    private fun applyHomeAnchor(reason: String) {
        val anchor = ClockAnchorMapper.pickHomeAnchor(widgetAnchor, statusBarAnchor)
        machine.setAnchor(SceneState.HOME, anchor, SystemClock.uptimeMillis())
        lastAnchor = anchor
        lastVisible = anchor.alpha > 0.001f
        logThrottled(
            "dc-home",
            String.format(
                Locale.US,
                "HOME=(%.4f,%.4f) s=%.3f a=%.1f widget=%b status=%b reason=%s",
                anchor.centerX, anchor.centerY, anchor.scale, anchor.alpha,
                widgetAnchor != null, statusBarAnchor != null, reason,
            ),
        )
    }

    /**
     * Drops a message if the same key was logged less than intervalMs ago. With 2000 ms, calls at
     * 1000 and 2500 log only the first, and a call at 3000 logs again.
     */
    private fun logThrottled(key: String, msg: String, intervalMs: Long = THROTTLE_MS) {
        val now = SystemClock.uptimeMillis()
        val last = throttleAt[key]
        if (last != null && now - last < intervalMs) return
        throttleAt[key] = now
        if (throttleAt.size > 128) throttleAt.clear()
        Lg.i(TAG, "$key: $msg")
    }

    /**
     * Every call raises receives, even a null intent; a closed gate or a rejected sender also
     * raises drops.
     */
    private fun handle(receiver: BroadcastReceiver, intent: Intent?) {
        receives.incrementAndGet()
        if (intent == null) return
        if (!refreshGate()) {
            drops.incrementAndGet()
            logThrottled("dc-bridge-gate", "门控关闭，丢弃 drop=${drops.get()}")
            return
        }
        val from = senderPackage(receiver)
        // Below API 34 the sender is always null, so this check only filters when the platform
        // reports a package; SENDER_PERMISSION keeps other apps out on every API.
        if (from != null && from != "com.android.launcher") {
            drops.incrementAndGet()
            logThrottled("dc-bridge-sender", "非 launcher 来源丢弃 from=${from} drop=${drops.get()}")
            return
        }

        // Missing extras fall back to centre 0.5 and scale 1. widgetW, widgetH, screenW and
        // screenH are only logged.
        val visible = intent.getBooleanExtra("visible", false)
        val cx = intent.getFloatExtra("cx", 0.5f)
        val cy = intent.getFloatExtra("cy", 0.5f)
        val scale = intent.getFloatExtra("scale", 1f)
        val ww = intent.getIntExtra("widgetW", 0)
        val wh = intent.getIntExtra("widgetH", 0)
        val sw = intent.getIntExtra("screenW", 0)
        val sh = intent.getIntExtra("screenH", 0)
        val reason = intent.getStringExtra("reason") ?: "?"

        if (visible) {
            // 数值先做非有限复核（非法则丢弃该条广播）。
            if (!cx.isFinite() || !cy.isFinite() || !scale.isFinite()) {
                drops.incrementAndGet()
                logThrottled("dc-bridge-nan", "锚点数值非法 cx=$cx cy=$cy s=$scale drop=${drops.get()}")
                return
            }
            // Clamping example: cx=1.3 becomes 1.0, and scale=0.01 becomes 0.05. A non-finite
            // value returns before this line, so the previous widget anchor stays.
            widgetAnchor = ClockAnchor(
                centerX = cx.coerceIn(0f, 1f),
                centerY = cy.coerceIn(0f, 1f),
                scale = scale.coerceIn(0.05f, 3.0f),
                alpha = 1f,
            )
        } else {
            // 不可见：清空桌面锚点，主页锚点回落到状态栏锚点。
            widgetAnchor = null
        }
        // Runs for both shown and hidden broadcasts, so hiding the widget moves HOME onto the
        // status bar anchor at once.
        applyHomeAnchor(reason)
        // Shown and hidden events use separate keys, so one kind does not hide the log of the
        // other.
        logThrottled(
            if (visible) "dc-bridge-set" else "dc-bridge-hide",
            String.format(
                Locale.US,
                "vis=%b widget=%dx%d screen=%dx%d from=%s reason=%s recv=%d drop=%d",
                visible, ww, wh, sw, sh, from ?: "?", reason, receives.get(), drops.get(),
            ),
        )
    }

    /** API 34 起可取得发送方包名；否则返回 null。 */
    private fun senderPackage(receiver: BroadcastReceiver): String? {
        return try {
            // Any throwable also gives null, which then passes the launcher check in handle.
            if (Build.VERSION.SDK_INT >= 34) receiver.sentFromPackage else null
        } catch (t: Throwable) {
            logThrottled("dc-bridge-from", "来源包名不可用 ${t.javaClass.simpleName}")
            null
        }
    }

    /**
     * The result is cached for GATE_TTL_MS: after a read at 1000, a call at 1400 returns the cache
     * and one at 1500 reads again. gateReadAt is set before the read, so a failed read is not
     * retried within the TTL. Both keys default to false.
     */
    private fun refreshGate(): Boolean {
        val now = SystemClock.uptimeMillis()
        if (gateReadAt != 0L && now - gateReadAt < GATE_TTL_MS) return gateEnabled
        gateReadAt = now
        val a = api ?: return gateEnabled
        val before = gateEnabled
        gateEnabled = try {
            val prefs = Prefs.read(a)
            prefs.getBoolean("master_enabled", false) &&
                prefs.getBoolean("alive_aod_handoff", false)
        } catch (t: Throwable) {
            // 读失败时保持原门控值。
            logThrottled("dc-bridge-gate-read", "读键失败 ${t.javaClass.simpleName} 保持 $before")
            before
        }
        if (before != gateEnabled) Lg.i(TAG, "dc-bridge-gate $before -> $gateEnabled")
        return gateEnabled
    }
}
