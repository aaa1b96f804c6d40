/*
 * Hooks AppWidgetHostView.onLayout and, once the original layout has run, turns a matching clock
 * widget's on-screen pixel rectangle and the screen size into an anchor via ClockAnchorMapper,
 * then broadcasts it to SystemUI. The first publish for a view also registers a detach listener
 * and a scroll listener on it. Scrolling republishes with a 200 ms repeat window, and detaching
 * broadcasts a hidden state that reuses the last anchor. Every path shares the object's volatile
 * last-published state (key, time, visibility, anchor) and a preference gate cached for 500 ms.
 * Nothing publishes until install has mounted the hook.
 */
package com.alvidex.liquidglass.hook

import android.appwidget.AppWidgetHostView
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.debug.sendSharingBroadcast
import com.alvidex.liquidglass.engine.ClockAnchorMapper
import com.alvidex.liquidglass.engine.WidgetRectPx
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 桌面时钟锚定 Hook。
 *
 * 钩子点 [android.appwidget.AppWidgetHostView#onLayout]：
 * 每次 Host 布局 widget 后回报一次，取得 widget 的屏幕像素矩形（left/top/宽高）。
 * 像素矩形 + 屏幕尺寸由 [ClockAnchorMapper] 折算为归一化锚点，再经广播发给 SystemUI。
 *
 * 广播协议见 [DesktopClockProtocol]。
 *
 * 门控读取 master_enabled 与 alive_aod_handoff 两个偏好键，均开启时才转播。本 Hook 只转发矩形，不做任何取色或着色。
 */
object DesktopClockAnchorHook {

    private const val TAG = "LgClockAnchor"
    private const val CLASS_APPWIDGET_HOST_VIEW = "android.appwidget.AppWidgetHostView"

    /** 偏好门控缓存 500ms。 */
    private const val GATE_TTL_MS = 500L

    /** 限流日志：同类节流 2s，避免 onLayout 高频刷屏。 */
    private const val THROTTLE_MS = 2_000L

    /** 发布节流：相同矩形最短间隔，抑制重复转播。 */
    private const val PUBLISH_MIN_MS = 120L

    /** 滚动跟随最小发布间隔，节流到 200ms 防广播风暴。 */
    private const val SCROLL_PUBLISH_MIN_MS = 200L

    /**
     * Set by install; while it is null, refreshGate returns its cached value without reading
     * preferences.
     */
    private var api: XposedInterface? = null

    /**
     * Last log time per throttle key; once the map grows past 128 keys it is cleared, which
     * briefly lets every key log again.
     */
    private val throttleAt = ConcurrentHashMap<String, Long>()

    /**
     * 已挂 attach 监听的 widget 视图（弱引用，不阻止 GC）。
     * 在 View 自身注册 OnAttachStateChangeListener，在 detach 时发布不可见并移出本表，重新 attach 后由 onLayout 重挂。
     */
    private val watched = WeakHashMap<View, Boolean>()

    /**
     * 已挂载的滚动观测器：View → 宿主 ViewTreeObserver 的 OnScrollChangedListener。
     * 滚动时主动重新发布矩形；View 卸离窗口时需注销，否则泄漏。
     */
    private val scrollWatchers = WeakHashMap<View, ViewTreeObserver.OnScrollChangedListener>()

    /**
     * Counts broadcasts that were handed off without throwing.
     */
    private val publishes = AtomicLong()
    /**
     * Counts gate-off skips, a missing Context and failed sends.
     */
    private val skips = AtomicLong()

    /** 上一次发布的矩形键，相同矩形不重复转播。 */
    @Volatile private var lastKey: String = ""
    /**
     * Together with lastKey and lastVisible, this forms the duplicate check in publish.
     */
    @Volatile private var lastPublishAt = 0L
    /**
     * publishInvisible only broadcasts a visible-to-hidden transition, so repeated detaches send
     * at most one hide.
     */
    @Volatile private var lastVisible = false

    /** 上一次发布的锚点坐标，用于不可见广播。 */
    @Volatile private var lastCenterX = 0.5f
    /**
     * Overwritten on every publish before lastVisible becomes true, so a hide broadcast always
     * carries a real anchor rather than these defaults.
     */
    @Volatile private var lastCenterY = 0.5f
    @Volatile private var lastScale = 1f

    /** 偏好门控缓存。 */
    @Volatile private var gateEnabled = false
    /**
     * Zero means never read, so the first refreshGate call always reads preferences.
     */
    @Volatile private var gateReadAt = 0L

    /**
     * Set only when the hook mounted; a missing class or method leaves it false, so a later
     * install call tries again.
     */
    @Volatile private var installed = false

    /** 进程内 Application Context（广播发送用），由 context() 首次取得后缓存。 */
    @Volatile private var appContext: Context? = null

    /** 限流日志：同类日志节流到 THROTTLE_MS。 */
    private fun logThrottled(key: String, msg: String, intervalMs: Long = THROTTLE_MS) {
        val now = SystemClock.uptimeMillis()
        val last = throttleAt[key]
        // A key logs at most once per intervalMs; the first call for a key always logs.
        if (last != null && now - last < intervalMs) return
        throttleAt[key] = now
        if (throttleAt.size > 128) throttleAt.clear()
        Lg.i(TAG, "$key: $msg")
    }

    fun install(api: XposedInterface, classLoader: ClassLoader) {
        if (installed) {
            logThrottled("dc-install-dup", "已装载，跳过 pubs=${publishes.get()}")
            return
        }
        this.api = api
        // Warms the gate cache before the first layout; the final log reads it again, normally
        // from the cache.
        refreshGate()
        val cls = try {
            // initialize=false loads the class from the given loader without running its static
            // initialisers.
            Class.forName(CLASS_APPWIDGET_HOST_VIEW, false, classLoader)
        } catch (t: Throwable) {
            Lg.e(TAG, "dc-install 类缺失 ${t.javaClass.simpleName}: ${t.message}", t)
            return
        }
        var ok = 0
        // Primitive parameters must be given as TYPE rather than boxed classes for
        // getDeclaredMethod to match onLayout(boolean, int, int, int, int).
        if (mount(api, cls, "onLayout", java.lang.Boolean.TYPE, java.lang.Integer.TYPE, java.lang.Integer.TYPE, java.lang.Integer.TYPE, java.lang.Integer.TYPE)) ok++
        installed = ok > 0
        Lg.i(TAG, "dc-install hook=$ok/1 installed=$installed gate=${refreshGate()}")
    }

    private fun mount(
        api: XposedInterface,
        cls: Class<*>,
        name: String,
        vararg types: Class<*>
    ): Boolean {
        val method = try {
            // getDeclaredMethod only finds methods declared on this class itself, not inherited
            // ones.
            cls.getDeclaredMethod(name, *types)
        } catch (t: Throwable) {
            logThrottled("dc-miss-$name", "方法缺失 $name ${t.javaClass.simpleName}")
            return false
        }
        return try {
            api.hook(method)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val result = chain.proceed()
                    // The original onLayout runs first, so width, height and screen position
                    // reflect the new layout. Any later failure is logged, and the original result
                    // is still returned.
                    try {
                        // Receivers that are not AppWidgetHostView pass through untouched.
                        val view = chain.thisObject as? AppWidgetHostView ?: return@intercept result
                        publish(view, name)
                    } catch (t: Throwable) {
                        logThrottled("dc-cb-$name", "回调异常 ${t.javaClass.simpleName}: ${t.message}")
                    }
                    result
                }
            Lg.i(TAG, "dc-mount ${CLASS_APPWIDGET_HOST_VIEW}#${name}")
            true
        } catch (t: Throwable) {
            Lg.e(TAG, "dc-mount $name 失败 ${t.javaClass.simpleName}: ${t.message}", t)
            false
        }
    }

    /** 读桌面时钟门控；读取失败时保持上次结果。 */
    private fun refreshGate(): Boolean {
        val now = SystemClock.uptimeMillis()
        // Example: reads at 1000 and 1300 ms; the second returns the cache, and a call at 1600
        // reads again.
        if (gateReadAt != 0L && now - gateReadAt < GATE_TTL_MS) return gateEnabled
        // Stamped before reading, so a failed read is also not retried until the TTL passes.
        gateReadAt = now
        val xp = api ?: return gateEnabled
        val prev = gateEnabled
        gateEnabled = try {
            val p = Prefs.read(xp)
            // Both keys default to false, so a missing key keeps the gate closed.
            p.getBoolean("master_enabled", false) && p.getBoolean("alive_aod_handoff", false)
        } catch (t: Throwable) {
            logThrottled("dc-gate-read", "读键失败 ${t.javaClass.simpleName} 保持 $prev")
            prev
        }
        if (prev != gateEnabled) {
            Lg.i(TAG, "dc-gate $prev -> $gateEnabled")
        }
        return gateEnabled
    }

    /** 由 onLayout / 滚动调用：解析矩形为锚点并发布；必要时广播。 */
    private fun publish(view: AppWidgetHostView, reason: String, minIntervalMs: Long = PUBLISH_MIN_MS) {
        if (!refreshGate()) {
            skips.incrementAndGet()
            logThrottled("dc-gate-off", "门控关闭，跳过 reason=$reason skip=${skips.get()}")
            return
        }
        val provider = try {
            view.appWidgetInfo?.provider
        } catch (t: Throwable) {
            logThrottled("dc-info", "取 provider 失败 ${t.javaClass.simpleName}")
            return
        }
        if (provider == null) return
        val match = ClockAnchorMapper.match(provider.packageName, provider.className)
        // Non-clock widgets stop here, so they never get listeners or broadcasts.
        if (match == ClockAnchorMapper.Match.NONE) return

        // Placed before the size check so a clock widget that is still unsized gets its listeners
        // on its first layout.
        ensureAttachWatcher(view)

        val w = view.width
        val h = view.height
        // Zero size means layout has not finished; nothing is sent and no state changes.
        if (w <= 0 || h <= 0) {
            logThrottled("dc-size", "布局未完成 ${w}x$h reason=$reason")
            return
        }
        val loc = IntArray(2)
        try {
            view.getLocationOnScreen(loc)
        } catch (t: Throwable) {
            logThrottled("dc-loc", "取屏幕坐标失败 ${t.javaClass.simpleName}")
            return
        }
        val screen = screenSize(view) ?: run {
            logThrottled("dc-screen", "屏幕尺寸不可用 reason=$reason")
            return
        }
        // Right and bottom are origin plus size. Example: location (40, 300) and size 800x400 give
        // (40, 300, 840, 700).
        val r = WidgetRectPx(loc[0], loc[1], loc[0] + w, loc[1] + h)
        // A null result means the mapper rejected the rectangle; the duplicate-check state is left
        // untouched.
        val anchor = ClockAnchorMapper.fromWidgetRect(r, screen[0], screen[1], 0f) ?: run {
            logThrottled("dc-rect", "矩形非法 $r screen=${screen[0]}x${screen[1]}")
            return
        }

        val now = SystemClock.uptimeMillis()
        // The key includes the screen size, so the same widget rectangle on a rotated or resized
        // screen still republishes. Locale.US keeps the digits ASCII.
        val key = String.format(
            Locale.US, "%d,%d,%d,%d,%d,%d",
            r.left, r.top, w, h, screen[0], screen[1]
        )
        // Example: an identical visible rectangle published at 1000 ms is skipped at 1080 ms but
        // resent at 1130 ms. A changed rectangle, or one after a hide, always sends.
        if (key == lastKey && lastVisible && now - lastPublishAt < minIntervalMs) return
        // State is committed before send, so a failed broadcast still suppresses an identical
        // retry within the window.
        lastKey = key
        lastPublishAt = now
        lastVisible = true
        lastCenterX = anchor.centerX
        lastCenterY = anchor.centerY
        lastScale = anchor.scale

        send(true, anchor.centerX, anchor.centerY, anchor.scale, w, h, screen[0], screen[1], "$reason/${match.name}")
    }

    /**
     * widget 卸离窗口时发布 invisible。
     * 仅当此前发布过可见且该视图为时钟 widget 时才发，避免无关 widget 扇出广播。
     */
    internal fun publishInvisible(view: AppWidgetHostView, reason: String) {
        // With the gate closed, nothing is sent and lastVisible stays true.
        if (!refreshGate()) return
        if (!lastVisible) return
        if (!isClockWidget(view)) return
        lastVisible = false
        // Clearing the key ensures the next publish sends, even for an identical rectangle.
        lastKey = ""
        val screen = screenSize(view)
        // Widget size is sent as 0 on hide; the screen size falls back to 0 when unavailable.
        send(false, lastCenterX, lastCenterY, lastScale, 0, 0,
            screen?.getOrNull(0) ?: 0, screen?.getOrNull(1) ?: 0, reason)
    }

    /**
     * 在 widget 视图自身注册 attach 状态监听与滚动监听。每次 attach 期间仅挂一次。
     */
    private fun ensureAttachWatcher(view: AppWidgetHostView) {
        // put returns the previous value, so a non-null result means this view already has its
        // listeners for the current attach.
        if (watched.put(view, true) != null) return
        try {
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                // Nothing to do here; after a detach the watched entry is gone, so the next
                // onLayout registers fresh listeners.
                override fun onViewAttachedToWindow(v: View) { /* onLayout 已发 visible */ }
                override fun onViewDetachedFromWindow(v: View) {
                    if (v is AppWidgetHostView) {
                        try {
                            // Both listeners go with the window, so the next layout watches anew.
                            v.removeOnAttachStateChangeListener(this)
                            watched.remove(v)
                            removeScrollWatcher(v)
                            publishInvisible(v, "detach")
                        } catch (t: Throwable) {
                            logThrottled("dc-detach", "移除回调异常 ${t.javaClass.simpleName}")
                        }
                    }
                }
            })
        } catch (t: Throwable) {
            logThrottled("dc-watch", "attach 监听挂载失败 ${t.javaClass.simpleName}")
        }
        try {
            val obs = view.viewTreeObserver
            // On a dead observer no scroll listener is added, yet the watched entry stays, so no
            // retry happens until a detach.
            if (obs.isAlive) {
                // The listener is stored as a value in the weak-keyed scrollWatchers map. Holding
                // the view directly there would keep its own key reachable.
                val ref = WeakReference(view)
                val listener = ViewTreeObserver.OnScrollChangedListener {
                    val v = ref.get() ?: return@OnScrollChangedListener
                    try {
                        // Scroll publishes use the wider 200 ms window for repeating an unchanged
                        // rectangle.
                        publish(v, "scroll", SCROLL_PUBLISH_MIN_MS)
                    } catch (t: Throwable) {
                        logThrottled("dc-scroll", "滚动回调异常 ${t.javaClass.simpleName}")
                    }
                }
                // Stored so removeScrollWatcher can unregister this exact instance.
                scrollWatchers[view] = listener
                obs.addOnScrollChangedListener(listener)
            }
        } catch (t: Throwable) {
            logThrottled("dc-scroll-watch", "滚动监听挂载失败 ${t.javaClass.simpleName}")
        }
    }

    /** View 卸离窗口时注销滚动监听，避免泄漏与回调发往无效视图。 */
    internal fun removeScrollWatcher(view: View) {
        // Does nothing if no listener was registered for this view.
        val listener = scrollWatchers.remove(view) ?: return
        try {
            val obs = view.viewTreeObserver
            // A ViewTreeObserver that is no longer alive throws on use, hence the check.
            if (obs.isAlive) obs.removeOnScrollChangedListener(listener)
        } catch (t: Throwable) {
            logThrottled("dc-scroll-unwatch", "滚动监听移除失败 ${t.javaClass.simpleName}")
        }
    }

    /**
     * Any failure reading the provider counts as not a clock widget.
     */
    private fun isClockWidget(view: AppWidgetHostView): Boolean {
        val provider = try {
            view.appWidgetInfo?.provider ?: return false
        } catch (t: Throwable) {
            return false
        }
        return ClockAnchorMapper.match(provider.packageName, provider.className) != ClockAnchorMapper.Match.NONE
    }

    private fun screenSize(view: View): IntArray? {
        val root = view.rootView
        // Prefers the root view's laid-out size and falls back to display metrics before the root
        // has been measured.
        if (root.width > 0 && root.height > 0) return intArrayOf(root.width, root.height)
        val ctx = context()
        val dm = ctx?.resources?.displayMetrics
        if (dm != null && dm.widthPixels > 0 && dm.heightPixels > 0) {
            return intArrayOf(dm.widthPixels, dm.heightPixels)
        }
        return null
    }

    /**
     * 获取进程内可用的 Application Context，取自 [Lg.processContext]，成功后缓存。
     */
    private fun context(): Context? {
        // Only a non-null context is cached, so a null result is retried on the next call.
        appContext?.let { return it }
        val ctx: Context? = Lg.processContext()
        val app = ctx?.applicationContext
        if (app != null) appContext = app
        return app
    }

    /** 显式广播发送可见性与锚点到 SystemUI。 */
    private fun send(
        visible: Boolean, cx: Float, cy: Float, scale: Float,
        widgetW: Int, widgetH: Int, screenW: Int, screenH: Int,
        reason: String
    ) {
        val ctx = context() ?: run {
            skips.incrementAndGet()
            logThrottled("dc-ctx", "Context 为空，未发送 reason=$reason")
            return
        }
        try {
            val intent = Intent(DesktopClockProtocol.ACTION).apply {
                setPackage(DesktopClockProtocol.SYSTEMUI_PKG)
                // Lets the receiver run at foreground priority instead of being queued as
                // background work.
                addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                putExtra(DesktopClockProtocol.EXTRA_VISIBLE, visible)
                putExtra(DesktopClockProtocol.EXTRA_CENTER_X, cx)
                putExtra(DesktopClockProtocol.EXTRA_CENTER_Y, cy)
                putExtra(DesktopClockProtocol.EXTRA_SCALE, scale)
                putExtra(DesktopClockProtocol.EXTRA_WIDGET_W, widgetW)
                putExtra(DesktopClockProtocol.EXTRA_WIDGET_H, widgetH)
                putExtra(DesktopClockProtocol.EXTRA_SCREEN_W, screenW)
                putExtra(DesktopClockProtocol.EXTRA_SCREEN_H, screenH)
                putExtra(DesktopClockProtocol.EXTRA_REASON, reason)
            }
            // Shares the launcher's identity, so SystemUI's sender check sees the package on API 34+.
            sendSharingBroadcast(ctx, intent)
            // Counted only after sendSharingBroadcast returns without throwing.
            publishes.incrementAndGet()
            // Separate tags let show and hide logs throttle independently, so a hide is not hidden
            // by a recent show.
            val tag = if (visible) "dc-pub" else "dc-pub-hide"
            logThrottled(
                tag,
                String.format(
                    Locale.US,
                    "vis=%b cx=%.4f cy=%.4f s=%.3f widget=%dx%d screen=%dx%d reason=%s pubs=%d",
                    visible, cx, cy, scale, widgetW, widgetH, screenW, screenH, reason, publishes.get()
                )
            )
        } catch (t: Throwable) {
            skips.incrementAndGet()
            logThrottled("dc-send", "广播发送失败 ${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
