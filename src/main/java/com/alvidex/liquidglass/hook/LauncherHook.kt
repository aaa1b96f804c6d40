/*
 * Replaces the launcher's card backgrounds with liquid glass drawn over a periodic screen capture.
 * install resets shared state, reads preferences, picks the background drawable class from the
 * version profile, and hooks the card manager's add/mount methods plus that class's draw(Canvas).
 * Each arriving card is registered, or deferred until it has a size, as a CardRegion keyed by the
 * host's identity hash, which also starts the capture loop. The loop runs on the main looper,
 * stores the latest frame in backdrop/backdropScale and invalidates cards. The draw hook then
 * matches the drawable to its region and calls drawGlass, which falls back to the original draw
 * when glass is off, power saving is on, there is no backdrop or the canvas is software.
 */
package com.alvidex.liquidglass.hook

import android.app.KeyguardManager
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.SurfaceControl
import android.view.View
import android.view.ViewGroup
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.debug.DebugElement
import com.alvidex.liquidglass.debug.DebugOverlay
import com.alvidex.liquidglass.glass.GlassRegistry
import com.alvidex.liquidglass.hook.capture.CapturePolicy
import com.alvidex.liquidglass.liquidglass.LiquidGlassShader
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * 桌面玻璃总控：找到 CardBackgroundBlurManager 的卡片（及小组件预览），登记卡片内层的屏幕区域，
 * 在卡片背景 drawable 绘制时改画液态玻璃（抓屏背板 + [LiquidGlassShader]）；
 * 缓存省电状态并注册省电广播，启动桌面进程的调试浮层。
 */
object LauncherHook {

    private const val TAG = "LiquidGlass"
    private const val PKG = "com.android.launcher"
    private const val CARD_MANAGER = "com.android.launcher3.card.CardBackgroundBlurManager"
    // C16 桌面卡片背景（posteffect 玻璃基类）；C17 改为混淆内联类，须先过 Cos17Contract 指纹。
    private const val BASE_DRAWABLE = "com.oplus.posteffect.drawable.BaseDrawable"
    /**
     * Converted by display density when the outline gives no radius, e.g. 20 × 2.75 = 55 px.
     */
    private const val DEFAULT_CARD_CORNER_DP = 20f

    @Volatile private var api: XposedInterface? = null
    @Volatile private var loader: ClassLoader? = null
    @Volatile private var launcherContext: Context? = null
    /**
     * Main-looper handler; every capture tick, and so every backdrop write, happens on the main
     * thread.
     */
    private var handler: Handler? = null

    // ---- 偏好（安装时读一次，之后随偏好变化刷新） ----
    @Volatile private var logEnabled = false
    @Volatile private var cardGlassEnabled = false
    /**
     * Both intervals are clamped to 100..5000 ms in readPrefs.
     */
    @Volatile private var captureIntervalMs = 500
    @Volatile private var captureIntervalLockedMs = 2000

    // 偏好监听需强引用持有。
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { p, _ ->
        readPrefs(p)
        // Invalidating right away lets the draw hook re-evaluate its render decision with the new
        // flags instead of waiting for the next capture.
        postInvalidateRegistered()
    }

    /** 一张已登记的卡片玻璃：内层 [wrap] 的屏幕区域，画在宿主卡片的背景 [bg] 上。 */
    private class CardRegion(
        val id: Int,
        val host: WeakReference<View>,
        val wrap: WeakReference<View>,
        val bg: WeakReference<Drawable>?,
        val region: RectF,
        val cornerRadius: Float,
        val cornerSource: String,
        val sourceTag: String,
        var renderLeg: String? = null,
        var lastSeenMs: Long = SystemClock.uptimeMillis(),
    )

    /** 元素 id（宿主卡片的 identityHashCode）→ 区域。 */
    private val regions = ConcurrentHashMap<Int, CardRegion>()

    /** 尚无宽高、等首次布局（[CardRegionLayoutListener]）的卡片。 */
    val pendingCardViews: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())

    // ---- 省电缓存：时刻为 0 表示过期，下次读取重新查询 ----
    @Volatile var powerSaveMeasuredAt = 0L
    /**
     * Only meaningful while powerSaveMeasuredAt is non-zero.
     */
    @Volatile private var powerSaveOn = false

    // ---- 抓屏背板 ----
    @Volatile private var backdrop: Bitmap? = null
    @Volatile private var backdropScale = 1f
    /**
     * Guards against posting captureTick twice; runCapture clears it before rescheduling.
     */
    @Volatile private var captureScheduled = false
    private val captureTick = Runnable { runCapture() }

    /**
     * Clears regions, pending views, backdrop and the power-save cache so a repeated install
     * starts clean; preference fields keep their current values if reading preferences fails.
     */
    fun install(api: XposedInterface, loader: ClassLoader) {
        this.api = api
        this.loader = loader
        launcherContext = null
        handler = Handler(Looper.getMainLooper())
        powerSaveMeasuredAt = 0L
        backdrop = null
        captureScheduled = false
        regions.clear()
        pendingCardViews.clear()
        GlassRegistry.attach { Prefs.read(api) }
        CapturePolicy.attach(api) { false }
        // Preferences are read before the hooks are installed so the first draws already see the
        // real flags.
        runCatching {
            val prefs = Prefs.read(api)
            prefs.registerOnSharedPreferenceChangeListener(prefsListener)
            readPrefs(prefs)
        }.onFailure { Lg.e(TAG, "launcher: prefs attach failed", it) }
        val ver = VersionPool.readVersion(PKG)
        val profile = VersionPool.query(PKG, ver).profile
        CaptureApi.logAudit(PKG, ver, loader)
        // profile 点名的 C17 检查：混淆内联 drawable 过指纹才挂绘制；原生倾斜只做审计。
        val inline = if (profile.classNameResolver == ClassNameResolver.FINGERPRINT_PROBE) Cos17Contract.launcherInline(loader) else null
        // The native tilt result is only logged.
        val tilt = if (profile.tiltPath == TiltPath.NATIVE_ZUYQA) Cos17Contract.nativeTilt(loader) else null
        Lg.i(TAG, "launcher: profile=${profile.name} ver=$ver inline=$inline nativeTilt=$tilt")
        runCatching { hookCards(api, loader) }.onFailure { Lg.e(TAG, "launcher: card hook failed", it) }
        runCatching {
            val bgClass = if (inline != null) {
                if (inline) Class.forName(Cos17Contract.Launcher17.CLASS_INLINE_DRAWABLE, false, loader) else null
            } else {
                Class.forName(BASE_DRAWABLE, false, loader)
            }
            if (bgClass != null) hookCardBackgroundDraw(api, bgClass) else Lg.w(TAG, "launcher: inline drawable fingerprint failed, card glass not drawn")
        }.onFailure { Lg.e(TAG, "launcher: background draw hook failed", it) }
        // Calling this early registers the power-save receiver as soon as a process context is
        // available.
        context()
        // 调试浮层随模块日志开关（enable_logs）显示。
        DebugOverlay.ensureStarted({ context() }, DebugSnapshotFunction(this), { logEnabled }, "launcher")
        Lg.i(TAG, "launcher: installed, cardGlass=$cardGlassEnabled log=$logEnabled")
    }

    /**
     * Out-of-range intervals are clamped, e.g. 50 becomes 100 and 10000 becomes 5000.
     */
    private fun readPrefs(p: SharedPreferences) {
        logEnabled = p.getBoolean("enable_logs", false)
        cardGlassEnabled = p.getBoolean("card_glass", false)
        captureIntervalMs = Prefs.readIntCompat(p, "launcher_capture_interval", 500).coerceIn(100, 5_000)
        captureIntervalLockedMs = Prefs.readIntCompat(p, "launcher_capture_interval_locked", 2000).coerceIn(100, 5_000)
    }

    /** 卡片入 CardBackgroundBlurManager 时登记；小组件预览挂背景的重载按 [MountPreviewBackgroundComparator] 取第一个。 */
    private fun hookCards(api: XposedInterface, loader: ClassLoader) {
        val manager = Class.forName(CARD_MANAGER, false, loader)
        // Runs the original method first, then registers the last View argument, if any, as a
        // card.
        val after = { m: Method ->
            api.hook(m).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept { chain ->
                val result = chain.proceed()
                (chain.args.lastOrNull { it is View } as? View)?.let { onCard(it) }
                result
            }
        }
        after(manager.getDeclaredMethod("addCard", View::class.java))
        // Several overloads may exist; the comparator's order decides the single one hooked.
        manager.declaredMethods.filter { it.name == "mountPreviewBackground" }
            .sortedWith(MountPreviewBackgroundComparator()).firstOrNull()?.let(after)
    }

    /** 卡片背景绘制：已登记的背景改画玻璃；玻璃关、省电、尚无背板或软件画布时走原绘制。 */
    private fun hookCardBackgroundDraw(api: XposedInterface, bgClass: Class<*>) {
        // Walks up the superclass chain to the first class that declares draw(Canvas); if none
        // does, firstNotNullOf throws and install logs the failure.
        val draw = generateSequence(bgClass) { it.superclass }
            .firstNotNullOf { c -> runCatching { c.getDeclaredMethod("draw", Canvas::class.java) }.getOrNull() }
        api.hook(draw).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept { chain ->
            val d = chain.thisObject as? Drawable
            val canvas = chain.getArg(0) as? Canvas
            // Identity match over all regions, so a drawable is glass only while some live region
            // still references it.
            val e = if (d == null) null else regions.values.firstOrNull { it.bg?.get() === d }
            // Returning null skips the original draw entirely; a false from drawGlass falls
            // through to the original.
            if (e != null && canvas != null && drawGlass(canvas, e)) null else chain.proceed()
        }
    }

    /**
     * A zero-size card is parked until layout; Set.add returns false for a view already pending,
     * so at most one listener is attached per view. A card without a child is never registered.
     */
    internal fun onCard(card: View) {
        if (card.width > 0 && card.height > 0) {
            val wrap = resolveCardInner(card) ?: return
            registerBlurRegion(wrap, card, readCardCornerPx(card), "Card", CARD_MANAGER, card.background)
        } else if (pendingCardViews.add(card)) {
            card.addOnLayoutChangeListener(CardRegionLayoutListener())
        }
    }

    /** 卡片的内层容器（第一个子 View）；没有子 View 时为 null。 */
    fun resolveCardInner(card: View): View? = (card as? ViewGroup)?.takeIf { it.childCount > 0 }?.getChildAt(0)

    /** 卡片圆角：轮廓的圆角半径，读不到时取默认 20dp。 */
    fun readCardCornerPx(card: View): Float = runCatching {
        // getOutline may leave the radius at 0, and any exception also falls back to the default.
        Outline().also { card.outlineProvider?.getOutline(card, it) }.radius.takeIf { it > 0f }
    }.getOrNull() ?: (DEFAULT_CARD_CORNER_DP * card.resources.displayMetrics.density)

    /** 登记（或刷新）卡片玻璃：区域为 [wrap] 的屏幕矩形，玻璃画在 [host] 的背景 [bg] 上。 */
    fun registerBlurRegion(wrap: View, host: View, cornerPx: Float, tag: String, cls: String, bg: Drawable?) {
        context(host)
        // Re-registering the same host replaces its entry; a corner override from GlassRegistry
        // wins over the measured radius.
        val id = System.identityHashCode(host)
        GlassRegistry.bind(id, bg ?: host, cls)
        val override = GlassRegistry.cornerOverrideFor(id)
        val e = CardRegion(id, WeakReference(host), WeakReference(wrap), bg?.let { WeakReference(it) }, RectF(),
            override ?: cornerPx, if (override != null) "override" else "card", tag)
        // The rectangle is filled before the entry becomes visible to the draw hook.
        updateRegion(e)
        regions[id] = e
        Lg.i(TAG, "launcher: region #$id $tag ${e.region.toShortString()} r=${e.cornerRadius}")
        host.invalidate()
        // Requests an immediate capture; it is a no-op if one is already queued.
        scheduleCapture(0L)
    }

    /** 内层在宿主里的矩形；顺带把屏幕区域与 lastSeen 刷新。 */
    private fun updateRegion(e: CardRegion): Rect? {
        val host = e.host.get() ?: return null
        val wrap = e.wrap.get() ?: return null
        // Starts in wrap's own coordinates and is mapped into host coordinates, e.g. an 80×40 wrap
        // at offset (12,8) gives (12,8,92,48); with the host on screen at (300,900) the region
        // becomes (312,908,392,948).
        val inHost = Rect(0, 0, wrap.width, wrap.height)
        if (wrap !== host) (host as? ViewGroup)?.offsetDescendantRectToMyCoords(wrap, inHost)
        val loc = IntArray(2).also { host.getLocationOnScreen(it) }
        e.region.set(inHost)
        e.region.offset(loc[0].toFloat(), loc[1].toFloat())
        e.lastSeenMs = SystemClock.uptimeMillis()
        return inHost
    }

    /** 在宿主画布上把玻璃画到内层位置；没画（走原绘制）返回 false 并记下原因。 */
    private fun drawGlass(canvas: Canvas, e: CardRegion): Boolean {
        val src = backdrop
        // The first matching case is recorded as the reason, so glass off hides power-save, and so
        // on.
        e.renderLeg = when {
            !cardGlassEnabled -> "off"
            isPowerSaveGlassOff() -> "power-save"
            src == null -> "no-backdrop"
            !canvas.isHardwareAccelerated -> "software"
            else -> null
        }
        // The src check also lets src be used as non-null below.
        if (e.renderLeg != null || src == null) return false
        val inHost = updateRegion(e) ?: return false
        val params = LiquidGlassShader.Params.of(inHost.width().toFloat(), inHost.height().toFloat(), e.cornerRadius, GlassRegistry.overridesFor(e.id))
        // The screen-space region tells the shader which part of the scaled backdrop to sample,
        // while the inHost offset places it on the host canvas.
        LiquidGlassShader.draw(canvas, src, backdropScale, e.region, inHost.left.toFloat(), inHost.top.toFloat(), params)
        e.renderLeg = "glass"
        return true
    }

    // ---- 抓屏：有卡片时按间隔（锁屏时用锁屏间隔）在主线程抓一帧，抓到后重绘卡片 ----

    private fun scheduleCapture(delayMs: Long) {
        if (captureScheduled) return
        captureScheduled = true
        handler?.postDelayed(captureTick, delayMs)
    }

    private fun runCapture() {
        // Cleared first so the reschedule at the end can post again; with no regions the loop
        // stops until the next registration.
        captureScheduled = false
        if (regions.isEmpty()) return
        if (cardGlassEnabled && !isPowerSaveGlassOff()) {
            // The scale is stored together with the bitmap so screen coordinates map correctly
            // onto it.
            val scale = CapturePolicy.bgCaptureScale()
            captureBackdrop(scale)?.let {
                backdrop = it
                backdropScale = scale
                postInvalidateRegistered()
            }
        }
        // While the keyguard is locked the longer locked interval is used.
        val locked = (context()?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked == true
        scheduleCapture((if (locked) captureIntervalLockedMs else captureIntervalMs).toLong())
    }

    /** 整屏抓一帧（按 scale 缩放，排除桌面自身窗口）；熔断或失败返回 null。 */
    private fun captureBackdrop(scale: Float): Bitmap? {
        // When beginCapture declines, nothing is attempted and the previous backdrop stays in use.
        if (!CaptureApi.beginCapture()) return null
        return runCatching {
            CaptureApi.captureDisplay(loader, scale, displayToken(), ownSurface())
        }.onSuccess { CaptureApi.recordSuccess() }.onFailure {
            Lg.w(TAG, "launcher: capture failed ${it.javaClass.simpleName}: ${it.message}")
            CaptureApi.recordFailure("launcher-${it.javaClass.simpleName}")
        }.getOrNull()
    }

    /**
     * Looked up reflectively; any failure yields null.
     */
    private fun displayToken(): IBinder? =
        runCatching { SurfaceControl::class.java.getMethod("getInternalDisplayToken").invoke(null) as? IBinder }.getOrNull()

    /** 桌面窗口自身的图层（卡片玻璃所在），抓屏时排除，背板只剩其下的壁纸。 */
    private fun ownSurface(): SurfaceControl? = regions.values.firstNotNullOfOrNull { it.host.get()?.rootSurfaceControl }
        ?.let { r -> runCatching { r.javaClass.getMethod("getSurfaceControl").invoke(r) as? SurfaceControl }.getOrNull() }

    // ---- 上下文、省电 ----

    /** 桌面进程的 Application Context；首次取到时注册省电广播。 */
    private fun context(from: View? = null): Context? {
        // Double-checked under the lock so only the first caller registers the receiver; later
        // racers return the stored context.
        launcherContext?.let { return it }
        val ctx = Lg.processContext() ?: from?.context?.applicationContext ?: return null
        synchronized(this) {
            if (launcherContext != null) return launcherContext
            launcherContext = ctx
        }
        runCatching {
            val filter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            // From API 33, dynamic receivers must state an export flag.
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.registerReceiver(PowerSaveBroadcastReceiver(), filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                ctx.registerReceiver(PowerSaveBroadcastReceiver(), filter)
            }
        }.onFailure { Lg.e(TAG, "launcher: register power-save receiver failed", it) }
        return ctx
    }

    /** 省电模式下关玻璃；结果缓存到 [powerSaveMeasuredAt] 被清零。 */
    fun isPowerSaveGlassOff(): Boolean {
        // Setting powerSaveMeasuredAt to 0 forces a fresh query on the next call.
        if (powerSaveMeasuredAt != 0L) return powerSaveOn
        powerSaveOn = runCatching {
            (context()?.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode
        }.getOrNull() ?: false
        // Kept at least 1 so a measurement taken at uptime 0 is not read as expired.
        powerSaveMeasuredAt = SystemClock.uptimeMillis().coerceAtLeast(1L)
        return powerSaveOn
    }

    /** 让全部已登记卡片重绘；卡片已回收的条目顺带移除。 */
    fun postInvalidateRegistered() {
        // Off the main thread, postInvalidate is used instead of invalidate.
        val onMain = Looper.myLooper() === Looper.getMainLooper()
        for ((id, e) in regions) {
            val v = e.host.get()
            // Removing while iterating is allowed by ConcurrentHashMap.
            if (v == null) regions.remove(id) else if (onMain) v.invalidate() else v.postInvalidate()
        }
    }

    /**
     * The rectangle is copied so the overlay never sees later in-place updates; regions whose host
     * was collected are skipped.
     */
    internal fun debugSnapshot(): List<DebugElement> = regions.values.mapNotNull { e ->
        val v = e.host.get() ?: return@mapNotNull null
        DebugElement(e.id, RectF(e.region), e.cornerRadius, e.cornerSource, v.javaClass.name, e.sourceTag,
            e.renderLeg, e.lastSeenMs, e.host)
    }
}
