/*
 * Runs the SystemUI glass effect. install wires logging, the glass registry and the capture policy
 * to remote preferences, caches preference values in volatile fields, registers the power-save,
 * keyguard and dump receivers, hooks notification swipe routes for the tilt animation, and mounts
 * every declarative spec through HookEngine. Spec effects fill screenRegionMap with screen
 * rectangles keyed by host identity; drawGlass, the capture loops, dumps and the debug overlay
 * read it. drawGlass samples the latest backdrop, which captureBackdrop refreshes on the main
 * thread through CaptureEngine callbacks and the periodic and continuous loops. A per-thread
 * capturing flag keeps glass out of its own backdrop.
 */
package com.alvidex.liquidglass.hook

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.alvidex.liquidglass.config.ConfigStore
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.config.SpecGroups
import com.alvidex.liquidglass.debug.DebugElement
import com.alvidex.liquidglass.debug.DebugOverlay
import com.alvidex.liquidglass.glass.GlassRegistry
import com.alvidex.liquidglass.hook.capture.CaptureEngine
import com.alvidex.liquidglass.hook.capture.CapturePolicy
import com.alvidex.liquidglass.hook.spec.EngineLog
import com.alvidex.liquidglass.hook.spec.HookSpec
import com.alvidex.liquidglass.hook.spec.Matcher
import com.alvidex.liquidglass.hook.spec.ProbeRegistry
import com.alvidex.liquidglass.hook.spec.RestoreEngine
import com.alvidex.liquidglass.hook.spec.SuppressPolicy
import com.alvidex.liquidglass.hook.text.TextColorPolicy
import com.alvidex.liquidglass.hook.text.TextScopeMatcher
import com.alvidex.liquidglass.liquidglass.LiquidGlassShader
import com.alvidex.liquidglass.liquidglass.LowResTier
import com.alvidex.liquidglass.liquidglass.ShaderPreheat
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min

/**
 * SystemUI 玻璃总控：保存 api，维护屏幕玻璃区域登记表 [screenRegionMap]（区域效果写入，文字取色与调试浮层读取），
 * 缓存省电 / 锁屏状态，注册省电、锁屏与诊断 dump 三路广播，启动调试浮层，
 * 并为左右滑动的通知行播放翻转（tilt）动画，由 [NotifTiltPumpTick] 逐帧驱动。
 * 声明式 spec（出厂 + 用户 user_hook_specs）按 effect.type 挂上效果；玻璃由 [drawGlass] 用抓到的屏幕背板画出。
 */
object BlurDrawHook {

    private const val TAG = "LiquidGlass"

    /** 诊断快照写入 SystemUI 缓存目录下的这个文件。 */
    const val DUMP_FILE_NAME = "lg_snapshot.txt"

    /**
     * Only instances of this class start or draw a tilt. If it cannot be loaded, installNotifTilt
     * throws, install logs the failure, and tilt stays unhooked.
     */
    private const val ROW = "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow"
    /**
     * Each helper class that loads adds its routes; a class that fails to load is skipped.
     */
    private val SWIPE_HELPERS = listOf(
        "com.android.systemui.SwipeHelper",
        "com.android.systemui.statusbar.notification.stack.NotificationSwipeHelper",
    )
    /**
     * Over this span the tilt angle falls linearly from its start value to zero.
     */
    private const val TILT_MS = 360L
    // 相距不超过 24dp 的两块玻璃视为黏连（调试浮层画桥）。
    private const val BRIDGE_REACH_DP = 24f

    /**
     * Set by install. The Prefs helpers given a null api return their defaults, so tilt reads as
     * disabled before install.
     */
    @Volatile
    var api: XposedInterface? = null

    // ---- 偏好（安装时读一次，之后随偏好变化刷新） ----
    @Volatile var moduleLogEnabled = false
    @Volatile var textForceWhiteEnabled = false
    @Volatile var textContrastEnabled = false
    @Volatile var headsUpTextFollowEnabled = false
    /**
     * Defaults to opaque white when the key is absent.
     */
    @Volatile var maskTextColor: Int = 0xFFFFFFFF.toInt()
    /**
     * Clamped to 0..30 in readPrefs; startNotifTilt chooses the sign for each swipe.
     */
    @Volatile private var notifTiltStrengthDeg = 8
    @Volatile var unifiedCornerEnabled = false
    @Volatile var unifiedCornerPx = 0f
    /**
     * Gates every spec effect in installSpecGlass. It stays false until the preference reads true,
     * so effects pass through by default.
     */
    @Volatile private var masterEnabled = false

    // 偏好监听需强引用持有。用户 spec 变了即热更新时点：撤销各 spec 留下的改动（新 spec 在下次进程启动时挂载）。
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
        readPrefs(p)
        if (key == "user_hook_specs") RestoreEngine.fire(RestoreEngine.Timing.HOT_RELOAD)
        // 总开关关闭即模块禁用时点：撤销各 spec 留下的改动，effect 随后直通原方法。
        if (key == "master_enabled" && !masterEnabled) RestoreEngine.fire(RestoreEngine.Timing.DISABLE)
    }

    /** 一块已登记的玻璃区域：屏幕坐标 [region] 与宿主 View。 */
    class GlassRegion(
        val id: Int,
        val host: WeakReference<View>,
        val region: RectF,
        var cornerRadius: Float,
        var cornerSource: String,
        var sourceTag: String,
        var renderLeg: String? = null,
        var lastSeenMs: Long = SystemClock.uptimeMillis(),
    )

    /** 元素 id → 区域；以宿主 View 的 identityHashCode 为 id。 */
    val screenRegionMap = ConcurrentHashMap<Int, GlassRegion>()

    /** 调试浮层的黏连桥：两块相近玻璃之间的缝（重叠时为交集）。 */
    class BridgePair(
        val aId: Int,
        val bId: Int,
        val aName: String,
        val bName: String,
        val kind: String,
        val gapPx: Float,
        val mode: Float,
        val k: Float,
        val bridgeBox: RectF,
    )

    // ---- 省电 / 锁屏缓存：时刻为 0 表示过期，下次读取重新查询 ----
    @Volatile var powerSaveMeasuredAt = 0L
    /**
     * Meaningful only while powerSaveMeasuredAt is non-zero.
     */
    @Volatile private var powerSaveOn = false
    @Volatile var cachedKeyguardLockedAt = 0L
    @Volatile private var keyguardLocked = false

    /**
     * install clears this so the next lookup goes through Lg.processContext again.
     */
    @Volatile private var systemUiContext: Context? = null
    /**
     * Created lazily by mainHandler on the main looper.
     */
    @Volatile private var handler: Handler? = null

    // ---- 通知翻转 ----
    /** 一条通知行的翻转：[flyOffset] 度起，在 [endMs] 前回落到 0。 */
    class NotifTiltAnim(val target: WeakReference<View>, val startMs: Long, val endMs: Long, var flyOffset: Float) {
        /**
         * Example: flyOffset 8, start 1000, end 1360. At 1180 progress is 0.5 and the angle is 4.
         * Before start progress clamps to 0, giving 8, and after end it clamps to 1, giving 0.
         */
        fun angleAt(nowMs: Long): Float {
            val p = ((nowMs - startMs).toFloat() / (endMs - startMs)).coerceIn(0f, 1f)
            return flyOffset * (1f - p)
        }
    }

    /**
     * Copy-on-write, so the draw hook can iterate while gestures add or prune entries without a
     * concurrent-modification error.
     */
    val notifTiltAnims = CopyOnWriteArrayList<NotifTiltAnim>()
    /**
     * True while a NotifTiltPumpTick is scheduled. startNotifTilt posts a new pump only when this
     * is false, and CapturePolicy reads it to treat tilt as motion.
     */
    @Volatile var notifTiltPumpRunning = false
    val logThrottleLastTimes = ConcurrentHashMap<String, Long>()
    /**
     * The camera and matrix are shared by every tilted draw. The camera's save and restore calls
     * leave it unrotated between uses.
     */
    private val tiltCamera by lazy { Camera() }
    private val tiltMatrix = Matrix()

    /**
     * Can run again in the same process. The resets below drop the cached context and both power
     * and keyguard readings so they are measured again.
     */
    fun install(api: XposedInterface, loader: ClassLoader) {
        this.api = api
        systemUiContext = null
        powerSaveMeasuredAt = 0L
        cachedKeyguardLockedAt = 0L
        // These readers receive lambdas, so each reopens the remote group when it reads rather
        // than holding one instance.
        EngineLog.attach { Prefs.read(api) }
        GlassRegistry.attach { Prefs.read(api) }
        // 翻转帧泵运行即视为有动效，面板捕获走全帧率。
        CapturePolicy.attach(api) { notifTiltPumpRunning }
        // If this block fails, every cached preference keeps its default. masterEnabled then stays
        // false, so all spec effects pass straight through.
        runCatching {
            val prefs = Prefs.read(api)
            prefs.registerOnSharedPreferenceChangeListener(prefsListener)
            readPrefs(prefs)
        }.onFailure { Lg.e(TAG, "blur: prefs attach failed", it) }
        val ctx = resolveSystemUiContext()
        if (ctx != null) registerReceivers(ctx) else Lg.w(TAG, "blur: no SystemUI context, receivers not registered")
        // Tilt and spec mounting each run in their own runCatching, so a failure in one does not
        // prevent the other.
        runCatching { installNotifTilt(api, loader) }.onFailure { Lg.e(TAG, "notif-tilt: install failed", it) }

        runCatching { installSpecGlass(api, loader) }.onFailure { Lg.e(TAG, "spec: install failed", it) }

        // 调试浮层随模块日志开关（enable_logs）显示。
        DebugOverlay.ensureStarted(ResolveSystemUiContextRef(this), DebugSnapshotRef(this), { moduleLogEnabled })
        Lg.i(TAG, "blur: installed, log=$moduleLogEnabled tilt=${Prefs.notifTiltEnabled(api)}")
        ShaderPreheat.schedule(moduleLogEnabled)
    }

    private fun readPrefs(p: SharedPreferences) {
        // Runs on every preference change and rereads all keys, not only the one that changed.
        // Each value falls back to its default when the key is missing.
        masterEnabled = p.getBoolean("master_enabled", false)
        moduleLogEnabled = p.getBoolean("enable_logs", false)
        textForceWhiteEnabled = p.getBoolean("text_force_white", false)
        textContrastEnabled = p.getBoolean("text_contrast", false)
        headsUpTextFollowEnabled = p.getBoolean("heads_up_text_follow", false)
        maskTextColor = Prefs.readIntCompat(p, "mask_text_color", 0xFFFFFFFF.toInt())
        // Example: a stored 45 becomes 30, and -5 becomes 0.
        notifTiltStrengthDeg = Prefs.readIntCompat(p, "notif_tilt_strength", 8).coerceIn(0, 30)
        unifiedCornerEnabled = p.getBoolean("unified_corner_enable", false)
        // Only numeric values are accepted; a String or a missing key gives 0.
        unifiedCornerPx = (p.all["unified_corner_px"] as? Number)?.toFloat() ?: 0f
        LowResTier.logEnabled = moduleLogEnabled
    }

    private fun registerReceivers(ctx: Context) {
        register(ctx, PowerSaveReceiver(), IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED), false)
        val keyguard = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        register(ctx, KeyguardStateReceiver(), keyguard, false)
        // dump 由设置应用或 adb 发出，需导出。
        register(ctx, DiagnosticDumpReceiver(), IntentFilter(ACTION_DUMP_SNAPSHOT), true)
    }

    private fun register(ctx: Context, r: BroadcastReceiver, filter: IntentFilter, exported: Boolean) {
        runCatching {
            // API 33 added the overload that takes an export flag; older releases use the
            // two-argument call.
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.registerReceiver(r, filter, if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED)
            } else {
                ctx.registerReceiver(r, filter)
            }
        }.onFailure { Lg.e(TAG, "blur: register ${r.javaClass.simpleName} failed", it) }
    }

    /** SystemUI 进程的 Application Context；取到后缓存。 */
    fun resolveSystemUiContext(): Context? = systemUiContext ?: Lg.processContext()?.also { systemUiContext = it }

    /**
     * Every capture loop, retry and the tilt pump post through this single main-looper handler.
     */
    fun mainHandler(): Handler = handler ?: Handler(Looper.getMainLooper()).also { handler = it }

    /** 省电模式下关玻璃；结果缓存到 [powerSaveMeasuredAt] 被清零。 */
    fun isPowerSaveGlassOff(): Boolean {
        // Zero marks the cache as stale. Any non-zero timestamp returns the cached value without
        // asking the system, until something clears the field.
        if (powerSaveMeasuredAt != 0L) return powerSaveOn
        powerSaveOn = runCatching {
            (resolveSystemUiContext()?.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode
        }.getOrNull() ?: false
        // coerceAtLeast(1) keeps the timestamp non-zero, so a real measurement is never mistaken
        // for the stale marker.
        powerSaveMeasuredAt = SystemClock.uptimeMillis().coerceAtLeast(1L)
        return powerSaveOn
    }

    /** 锁屏状态；结果缓存到 [cachedKeyguardLockedAt] 被清零（锁屏 / 亮灭屏广播）。 */
    fun isKeyguardLocked(): Boolean {
        if (cachedKeyguardLockedAt != 0L) return keyguardLocked
        keyguardLocked = runCatching {
            (resolveSystemUiContext()?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked
        }.getOrNull() ?: false
        // Same rule as power save: the value sticks until the timestamp is cleared.
        cachedKeyguardLockedAt = SystemClock.uptimeMillis().coerceAtLeast(1L)
        return keyguardLocked
    }

    /** 登记（或刷新）宿主 View 绘制玻璃的屏幕区域。 */
    fun registerRegion(host: View, region: RectF, cornerRadius: Float, cornerSource: String, sourceTag: String): GlassRegion {
        // An existing entry is reused only if it still refers to this host. Identity hashes can
        // collide, and a collected host leaves a stale entry behind.
        val id = System.identityHashCode(host)
        val entry = screenRegionMap[id]?.takeIf { it.host.get() === host }
            ?: GlassRegion(id, WeakReference(host), RectF(region), cornerRadius, cornerSource, sourceTag)
                .also { screenRegionMap[id] = it }
        // Both the constructor copy and set() copy values, so the caller may reuse its RectF
        // afterwards.
        entry.region.set(region)
        entry.cornerRadius = cornerRadius
        entry.cornerSource = cornerSource
        entry.sourceTag = sourceTag
        entry.lastSeenMs = SystemClock.uptimeMillis()
        return entry
    }

    /** 让全部已登记宿主重绘；宿主已回收的条目顺带移除。 */
    fun invalidateRegisteredHostViews() {
        // invalidate must run on the main thread; other threads use postInvalidate to queue the
        // redraw.
        val onMain = Looper.myLooper() === Looper.getMainLooper()
        for ((id, e) in screenRegionMap) {
            val v = e.host.get()
            if (v == null) {
                // Removing entries while iterating is allowed on ConcurrentHashMap.
                screenRegionMap.remove(id)
            } else if (onMain) {
                v.invalidate()
            } else {
                v.postInvalidate()
            }
        }
    }

    /** 玻璃相关状态变了（省电等）：记一行原因并重绘全部宿主。 */
    fun invalidateGlassState(reason: String) {
        Lg.i(TAG, "blur: glass state invalidated ($reason), hosts=${screenRegionMap.size}")
        invalidateRegisteredHostViews()
    }

    /** heads-up 窗口根：窗口标题或根类名带 HeadsUp。 */
    fun isHeadsUpRootView(root: View): Boolean {
        // Only a window root has WindowManager.LayoutParams; other views fall back to the
        // class-name test. Both tests ignore case.
        val title = (root.layoutParams as? WindowManager.LayoutParams)?.title?.toString().orEmpty()
        return title.contains("HeadsUp", true) || root.javaClass.name.contains("HeadsUp", true)
    }

    /**
     * Skips collected hosts and copies each region, so later updates to the map do not change the
     * returned list.
     */
    internal fun debugSnapshot(): List<DebugElement> = screenRegionMap.values.mapNotNull { e ->
        val v = e.host.get() ?: return@mapNotNull null
        DebugElement(e.id, RectF(e.region), e.cornerRadius, e.cornerSource, v.javaClass.name, e.sourceTag,
            e.renderLeg, e.lastSeenMs, e.host)
    }

    fun debugBridgePairs(): List<BridgePair> {
        val snap = debugSnapshot()
        // Converts 24dp to pixels; at density 3 the reach is 72px.
        val reach = BRIDGE_REACH_DP * Resources.getSystem().displayMetrics.density
        val out = ArrayList<BridgePair>()
        // Each unordered pair is checked once, so the cost grows with the square of the region
        // count.
        for (i in snap.indices) for (j in i + 1 until snap.size) {
            val a = snap[i]
            val b = snap[j]
            val ra = a.region
            val rb = b.region
            // 两轴上的缝取大者；≤0 为重叠。
            val gap = max(max(ra.left, rb.left) - min(ra.right, rb.right), max(ra.top, rb.top) - min(ra.bottom, rb.bottom))
            if (gap > reach) continue
            // For that example the box is x 100..120, y 0..50. When the rectangles overlap, the
            // corners come out reversed and sort() turns the box into their intersection.
            val box = RectF(min(ra.right, rb.right), max(ra.top, rb.top), max(ra.left, rb.left), min(ra.bottom, rb.bottom))
            box.sort()
            val overlap = gap <= 0f
            // mode is 1 for an overlap and 2 for a gap. k falls from 1 when touching or
            // overlapping to 0 at the reach limit; for example, gap 36 with reach 72 gives 0.5.
            out.add(BridgePair(a.id, b.id, a.hostViewName.substringAfterLast('.'), b.hostViewName.substringAfterLast('.'),
                if (overlap) "overlap" else "gap", if (overlap) -1f else gap, if (overlap) 1f else 2f,
                1f - max(gap, 0f) / reach, box))
        }
        return out
    }

    /** 把当前登记表与状态写成文本放进 SystemUI 缓存目录，并记下路径。 */
    fun dumpSnapshotToCache() {
        // Without a context nothing is written.
        val ctx = resolveSystemUiContext() ?: run { Lg.w(TAG, "lg-dump: no context"); return }
        val now = SystemClock.uptimeMillis()
        val snap = debugSnapshot()
        val text = buildString {
            append("pkg=").append(ctx.packageName).append(" uptime=").append(now).append('\n')
            // These calls also refresh the power and keyguard caches when they are stale.
            append("powerSaveGlassOff=").append(isPowerSaveGlassOff())
                .append(" keyguardLocked=").append(isKeyguardLocked()).append('\n')
            append("log=$moduleLogEnabled forceWhite=$textForceWhiteEnabled contrast=$textContrastEnabled ")
                .append("headsUpFollow=$headsUpTextFollowEnabled maskTextColor=0x${Integer.toHexString(maskTextColor)}\n")
            append("notifTilt=${Prefs.notifTiltEnabled(api)} anims=${notifTiltAnims.size} pump=$notifTiltPumpRunning\n")
            append("regions=").append(snap.size).append('\n')
            for (e in snap) {
                append('#').append(e.id).append(' ').append(e.hostViewName).append(' ').append(e.region.toShortString())
                    .append(" r=").append(e.cornerRadius).append('(').append(e.cornerRadiusSource).append(')')
                    .append(" src=").append(e.sourceTag).append(" leg=").append(e.renderLeg ?: "-")
                    .append(" seen=").append(now - e.lastSeenMs).append("ms\n")
            }
            for (p in debugBridgePairs()) append("bridge #${p.aId}-#${p.bId} ${p.kind} gap=${p.gapPx}\n")
        }
        val file = File(ctx.cacheDir, DUMP_FILE_NAME)
        // Each dump overwrites the previous file. An I/O error propagates out of this method.
        file.writeText(text)
        Lg.i(TAG, "lg-dump: snapshot written to ${file.absolutePath} (${snap.size} regions)")
    }

    // ---- 通知翻转 ----

    private fun installNotifTilt(api: XposedInterface, loader: ClassLoader) {
        val rowClass = Class.forName(ROW, false, loader)
        // 滑出（REQUEST）与回弹（CANCEL）两次移动各起一段翻转；手势原逻辑先跑。
        val routes = SWIPE_HELPERS.mapNotNull { runCatching { Class.forName(it, false, loader) }.getOrNull() }
            .flatMap { NotificationMotionContract.routes(it) }
            .filter { it.event == NotificationMotionContract.Event.REQUEST || it.event == NotificationMotionContract.Event.CANCEL }
        for (route in routes) {
            api.hook(route.method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept { chain ->
                val result = chain.proceed()
                // route.index says which argument carries the row; arguments that are not rows
                // start nothing.
                val row = chain.getArg(route.index) as? View
                if (row != null && rowClass.isInstance(row)) startNotifTilt(row)
                result
            }
        }
        // 翻转画在行的 dispatchDraw 上：绕行中心按当前角度做 Y 轴透视。
        val draw = generateSequence(rowClass) { it.superclass }.takeWhile { it != ViewGroup::class.java }
            .firstNotNullOfOrNull { c -> runCatching { c.getDeclaredMethod("dispatchDraw", Canvas::class.java) }.getOrNull() }
        if (draw != null) {
            api.hook(draw).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept { chain ->
                val row = chain.thisObject as? View
                val canvas = chain.getArg(0) as? Canvas
                // Only the first animation for the row is used; startNotifTilt keeps at most one
                // per row.
                val deg = notifTiltAnims.firstOrNull { it.target.get() === row }?.angleAt(SystemClock.uptimeMillis()) ?: 0f
                // A zero angle takes the plain path, so finished or flattened animations cost no
                // transform.
                if (row == null || canvas == null || deg == 0f || !rowClass.isInstance(row)) return@intercept chain.proceed()
                val save = canvas.save()
                try {
                    // Wrapping the rotation in the camera's save and restore stops it accumulating
                    // across frames; getMatrix captures a rotation about the origin.
                    tiltCamera.save()
                    tiltCamera.rotateY(deg)
                    tiltCamera.getMatrix(tiltMatrix)
                    tiltCamera.restore()
                    // preTranslate moves the row centre to the origin before the rotation and
                    // postTranslate moves it back, so the Y-axis turn pivots on the centre. A
                    // 1080x300 row pivots at (540, 150).
                    tiltMatrix.preTranslate(-row.width / 2f, -row.height / 2f)
                    tiltMatrix.postTranslate(row.width / 2f, row.height / 2f)
                    canvas.concat(tiltMatrix)
                    chain.proceed()
                } finally {
                    // restoreToCount undoes the concat even if the original draw throws.
                    canvas.restoreToCount(save)
                }
            }
        }
        Lg.i(TAG, "notif-tilt: routes=${routes.size} draw=${draw != null}")
    }

    /** 给被手势移动的通知行起一段翻转；没有帧泵在跑时挂上 [NotifTiltPumpTick]。 */
    internal fun startNotifTilt(row: View) {
        // Nothing starts when tilt is disabled or power save turns glass off. The enable switch is
        // read from the remote group on each gesture.
        if (!Prefs.notifTiltEnabled(api) || isPowerSaveGlassOff()) return
        val now = SystemClock.uptimeMillis()
        // Replacing any earlier animation keeps one per row and restarts it at full strength.
        notifTiltAnims.removeAll { it.target.get() === row }
        // A leftward translation tilts negative; zero or rightward tilts positive. Example:
        // strength 8 with translationX -40 gives -8 degrees.
        val dir = if (row.translationX < 0f) -1f else 1f
        notifTiltAnims.add(NotifTiltAnim(WeakReference(row), now, now + TILT_MS, dir * notifTiltStrengthDeg))
        row.invalidate()
        // The flag is set before posting, so a second gesture in the same frame does not post a
        // second pump.
        if (!notifTiltPumpRunning) {
            notifTiltPumpRunning = true
            mainHandler().post(NotifTiltPumpTick())
        }
    }

    /** 到期或行已回收的翻转移除。 */
    fun pruneNotifTiltAnims(nowMs: Long) {
        // An entry goes once its end time has passed or its row has been collected.
        notifTiltAnims.removeAll { nowMs >= it.endMs || it.target.get() == null }
    }

    /** 翻转关闭或省电时把正在播的翻转压平。 */
    fun zeroNotifFlyOffsets() {
        // With flyOffset at 0, angleAt returns 0 and the draw hook skips the transform; pruning
        // still removes the entries at endMs.
        for (a in notifTiltAnims) a.flyOffset = 0f
    }

    // ---- 声明式 spec 玻璃 ----

    /** 一条 spec 的效果：[run] 包住宿主方法；[glassClass] 为 spec 的类画玻璃（登记进 GlassRegistry）；[restore] 撤销它留下的改动。 */
    private class SpecEffect(val glassClass: Boolean, val restore: (() -> Unit)?, val run: (XposedInterface.Chain) -> Any?)

    /**
     * Only views whose class name starts with this prefix are followed by
     * deviceCardAttachRegister.
     */
    private const val DEVICE_CARD_PKG = "com.oplus.deviceplugin.sdk.ui.view.separatecardview."
    private const val CANVAS = "android.graphics.Canvas"
    /**
     * A pixel value used when no host, policy or capsule rule supplies a corner.
     */
    private const val DEFAULT_CORNER_PX = 28f

    /** 撤销重放或写回宿主时置位：本线程的 spec 效果直通原方法。 */
    private val bypass = ThreadLocal<Boolean>()
    /** 本线程最近画成玻璃的对象：onDrawContent 兜底据此知道 drawBlurShader 已画过。 */
    private val drawnInCall = ThreadLocal<Any?>()
    /** 被改过色的 TextView → 宿主给的原色（撤销时写回）。 */
    private val textOriginals = Collections.synchronizedMap(WeakHashMap<TextView, Int>())
    /** 已挂布局监听、随布局重登记区域的宿主。 */
    private val followed = Collections.synchronizedMap(WeakHashMap<View, HookSpec>())

    /** 出厂与用户 spec 合并后逐条按 effect.type 建 MountRequest 挂载；总开关关或省电关玻璃时全部直通原方法。 */
    private fun installSpecGlass(api: XposedInterface, loader: ClassLoader) {
        // Capture callbacks are attached before any spec is mounted.
        attachBackdropCapture(loader)
        val specs = ConfigStore.loadMerged(Prefs.read(api))
        RestoreEngine.start(specs)
        // Specs whose type has no effect are logged and left unmounted; the rest become mount
        // requests.
        val requests = specs.mapNotNull { spec ->
            val effect = effectFor(spec, loader) ?: run {
                Lg.w(TAG, "spec ${spec.id}: no effect for type ${spec.effect.type}, not mounted")
                return@mapNotNull null
            }
            // The wrapper checks its gates on every call: bypass set on this thread, the master
            // switch off, or power-save glass off each run the host method untouched. A restore
            // action is registered only for specs whose effect has one, and only non-glass effects
            // omit the class name.
            HookEngine.MountRequest(
                spec = spec,
                effect = HookEngine.HookEffect { chain ->
                    if (bypass.get() == true || !masterEnabled || isPowerSaveGlassOff()) chain.proceed() else effect.run(chain)
                },
                onMounted = effect.restore?.let { action -> { registerRestore(spec, action) } },
                mountedLog = "spec ${spec.id}: mounted ${spec.effect.type}",
                failedLog = "spec ${spec.id}: mount failed",
                registerClass = spec.match.className.takeIf { effect.glassClass },
            )
        }
        HookEngine.mountAll(api, loader, requests)
        // Starts the periodic loop once; after that it reposts itself on every run.
        mainHandler().postDelayed(periodicCapture, CapturePolicy.periodicCaptureIntervalMs().toLong())
    }

    /** effect.type → 效果；表外类型返回 null（不挂载）。 */
    private fun effectFor(spec: HookSpec, loader: ClassLoader): SpecEffect? {
        // The shared undo for region effects removes every region whose sourceTag is this spec's
        // id.
        val drop = { dropRegions(spec.id) }
        return when (spec.effect.type) {
            // 只登记所画范围，宿主照画
            "registerScreenRegion", "registerSwipeMenuRegion", "registerCapsuleEarRegion", "registerMediaCarouselRegion" ->
                SpecEffect(true, drop) { c -> registerDrawn(spec, c.thisObject); c.proceed() }
            // drawCapsuleBg(View, Canvas)：画在参数 View 上
            "registerCapsuleBgRegion" -> SpecEffect(true, drop) { c -> registerDrawn(spec, c.thisObject, c.getArg(0) as View); c.proceed() }
            // 背景 scrim：登记并由玻璃接管
            "registerRegionScrim" -> SpecEffect(true, drop) { c -> glassOver(spec, c, c.thisObject, c.thisObject) }
            // 登记磁贴并跳过原绘制
            "registerRegionSuppressReturn" -> SpecEffect(true, drop) { c -> registerDrawn(spec, c.thisObject); null }
            "registerNotifCardSuppressMaterial" -> SpecEffect(true, drop) { c -> notifCard(spec, c) }
            "glassDraw" -> SpecEffect(true, drop) { c -> glassOver(spec, c, c.thisObject, c.thisObject) }
            "glassFallback" -> SpecEffect(true, drop) { c -> glassFallback(spec, c) }
            "suppressField" -> SpecEffect(false, null) { c -> suppressField(spec, loader, c) }
            "suppressReturn" -> suppressReturn(spec, loader)
            "forceBlurType" -> forceBlurType(spec, loader)
            // 探针命中（consume）时绕过 heads-up 判定
            "bypassPredicate" -> SpecEffect(false, null) { c -> if (probe(spec, c.getArg(0))) false else c.proceed() }
            // 强制白字时按遮罩文字色的明暗回答
            "textQsNeedLight" -> SpecEffect(false, null) { c ->
                if (textForceWhiteEnabled) Color.luminance(maskTextColor) > 0.5f else c.proceed()
            }
            // 状态发布后把 getQsColorState 交给 TextColorPolicy
            "textQsStatePublish" -> SpecEffect(false, null) { c ->
                c.proceed().also {
                    // Resolved once; later publishes keep the cached method. spec.match.className
                    // must be set, otherwise this throws.
                    if (TextColorPolicy.mQsColorUtilGetState == null) TextColorPolicy.mQsColorUtilGetState =
                        Class.forName(spec.match.className!!, false, loader).getDeclaredMethod("getQsColorState").apply { isAccessible = true }
                }
            }
            "textSetTextColorContrast" -> SpecEffect(false, ::restoreTextColors) { c -> setTextColorContrast(c) }
            "textOnDrawResample" -> SpecEffect(false, ::restoreTextColors) { c -> resampleTextColor(c.thisObject as TextView); c.proceed() }
            // expandPanel 之后：面板保留原生遮罩与内容，区域随布局登记
            "volumePanelBackdrop" -> SpecEffect(true, drop) { c ->
                c.proceed().also { VolumeMaskGuard.protectNativeContent(null, c.thisObject); followLayout(spec, c.thisObject as View) }
            }
            "deviceCardAttachRegister" -> SpecEffect(false, drop) { c ->
                c.proceed().also { (c.thisObject as? View)?.takeIf { it.javaClass.name.startsWith(DEVICE_CARD_PKG) }?.let { followLayout(spec, it) } }
            }
            else -> null
        }
    }

    /** 按 spec 的 restore 时点登记撤销动作（省电由 PowerSaveReceiver、热更新由偏好监听触发）。 */
    private fun registerRestore(spec: HookSpec, action: () -> Unit) {
        val r = spec.restore
        // A single action can be registered under several timings, once for each flag that is on.
        listOf(RestoreEngine.Timing.DISABLE to r.onDisable, RestoreEngine.Timing.POWER_SAVE to r.onPowerSave,
            RestoreEngine.Timing.GLASS_OFF to r.onGlassOff, RestoreEngine.Timing.HOT_RELOAD to r.onHotReload)
            .forEach { (timing, on) -> if (on) RestoreEngine.register(timing, action) }
    }

    private inline fun <T> bypassing(block: () -> T): T {
        // bypass is removed in finally, so the flag clears even when block throws.
        bypass.set(true)
        try {
            return block()
        } finally {
            bypass.remove()
        }
    }

    /** 对象所画的宿主 View：View 本身、Drawable 的 callback，或对象的第一个 View 字段。 */
    private fun hostViewOf(o: Any?): View? = when (o) {
        // For other objects the search climbs the superclasses and returns the value of the first
        // non-static View-typed field. A null value or failed access gives null.
        null -> null
        is View -> o
        is Drawable -> o.callback as? View
        else -> generateSequence<Class<*>>(o.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .firstOrNull { !Modifier.isStatic(it.modifiers) && View::class.java.isAssignableFrom(it.type) }
            ?.let { f -> runCatching { f.isAccessible = true; f.get(o) as? View }.getOrNull() }
    }

    /** 这次画出的范围（宿主坐标）：Drawable 为 bounds，View 为自身大小。 */
    private fun drawnRect(drawn: Any?, host: View): RectF =
        if (drawn is Drawable) RectF(drawn.bounds) else RectF(0f, 0f, host.width.toFloat(), host.height.toFloat())

    /**
     * 把 [drawn] 画出的范围登记为宿主 [host] 的屏幕玻璃区域，并把 [owner]（spec 的类）绑到该元素；
     * 宿主不明或范围为空时不登记。新区域按 spec 分组起一段持续捕获。
     */
    private fun registerDrawn(spec: HookSpec, owner: Any, drawn: Any = owner, host: View? = hostViewOf(drawn)): GlassRegion? {
        // A host is required; without one nothing is registered and the callers fall back to
        // normal drawing.
        host ?: return null
        val local = drawnRect(drawn, host)
        // Empty bounds, such as a Drawable that was never sized, register nothing.
        if (local.isEmpty) return null
        val loc = IntArray(2).also { host.getLocationOnScreen(it) }
        // Example: local 0,0,300,120 with the host at screen (40, 900) becomes 40,900,340,1020.
        val screen = RectF(local).apply { offset(loc[0].toFloat(), loc[1].toFloat()) }
        val id = System.identityHashCode(host)
        GlassRegistry.bind(id, owner)
        // Only a GradientDrawable supplies a host corner; other drawables give null and fall
        // through to the policy.
        val (radius, source) = resolveCorner(id, local.width(), local.height(), (drawn as? GradientDrawable)?.cornerRadius)
        // fresh is computed before registerRegion stores the entry, so capture starts only on a
        // host's first registration or after its entry was dropped.
        val fresh = screenRegionMap[id]?.host?.get() !== host
        val entry = registerRegion(host, screen, radius, source, spec.id)
        if (fresh) {
            Lg.i(TAG, "${spec.corner.logKey}: ${spec.id} region=${screen.toShortString()} r=$radius ($source)")
            when (spec.group) {
                SpecGroups.NOTIF -> CaptureEngine.startCardBackgroundContinuousCapture()
                SpecGroups.HEADSUP -> CaptureEngine.startHeadsUpContinuousCapture()
                SpecGroups.SEEDLING -> CaptureEngine.startSimpleBannerContinuousCapture()
                else -> CaptureEngine.startPanelContinuousCapture()
            }
        }
        return entry
    }

    /**
     * 圆角与来源：GlassRegistry 的覆写基值（外部同步关闭时；「统一」的类即统一圆角）优先；否则统一圆角开启时取
     * unified_corner_px；再否则宿主自身圆角、策略 valueDp、胶囊的短边一半或默认值，按策略的形状钳位。
     */
    private fun resolveCorner(id: Int, w: Float, h: Float, hostCorner: Float?): Pair<Float, String> {
        // An override wins over every other rule and is returned without shape clamping.
        GlassRegistry.glassCornerBaseFor(id, w, h)?.let { return it to "override" }
        // The unified value is returned without clamping as well.
        if (unifiedCornerEnabled) return unifiedCornerPx to "unified"
        val p = GlassRegistry.cornerPolicyFor(id)
        // Converts valueDp to pixels with the system density; 16dp at density 2.75 is 44px.
        val dp = p.valueDp * Resources.getSystem().displayMetrics.density
        val (base, source) = when {
            hostCorner != null && hostCorner > 0f -> hostCorner to "host"
            dp > 0f -> dp to "policy"
            // A 300x80 capsule gets a base of 40.
            p.shapeClamp == "capsule" -> min(w, h) / 2f to "capsule"
            else -> DEFAULT_CORNER_PX to "default"
        }
        // Only host, policy, capsule and default bases pass through the shape clamp.
        return GlassRegistry.clampCornerByShape(base, w, h, p.shapeClamp, p.adaptiveOn) to source
    }

    /**
     * 登记 [drawn] 的区域，[owned] 时由玻璃接管这一帧（ContentDrawBridge）：画成则跳过宿主材质，
     * 画不成（软件画布、无背板）或抛错时宿主照画。抓屏中不画，背板里不含这一层。
     */
    private fun glassOver(spec: HookSpec, chain: XposedInterface.Chain, owner: Any, drawn: Any,
                          host: View? = hostViewOf(drawn), owned: Boolean = true): Any? {
        val entry = registerDrawn(spec, owner, drawn, host)
        // The region is always registered first. When not owned, or without an entry or host, the
        // host draws normally.
        if (!owned || entry == null || host == null) return chain.proceed()
        // Returning null skips the original too, so while this thread is capturing the element
        // draws nothing at all.
        if (capturing.get() == true) return null
        // Uses the first Canvas argument; without one the host draws normally.
        val canvas = chain.args.firstOrNull { it is Canvas } as? Canvas ?: return chain.proceed()
        val local = drawnRect(drawn, host)
        // A successful glass draw records drawn in drawnInCall, so a glassFallback wrapping this
        // call on the same thread knows not to draw again.
        return ContentDrawBridge.dispatch(
            ownedDraw = { drawGlass(canvas, entry, local, spec.channel.hookPoint ?: spec.id).also { if (it) drawnInCall.set(drawn) } },
            original = { chain.proceed() },
            onOwnedFailure = { Lg.w(TAG, "glass: ${spec.id} draw failed, host draws", it) },
        )
    }

    /** onDrawContent 兜底：内容照画；其间 drawBlurShader 没画成玻璃时在内容上补画。 */
    private fun glassFallback(spec: HookSpec, chain: XposedInterface.Chain): Any? {
        if (capturing.get() == true) return null
        val d = chain.thisObject
        // Reset before proceed, so only glass drawn during this content pass counts.
        drawnInCall.set(null)
        val result = chain.proceed()
        val canvas = chain.getArg(0) as? Canvas
        val host = hostViewOf(d)
        // Draws only when the content pass did not already draw this object as glass.
        if (drawnInCall.get() !== d && canvas != null && host != null) {
            registerDrawn(spec, d, d, host)?.let { drawGlass(canvas, it, drawnRect(d, host), spec.channel.hookPoint ?: spec.id) }
        }
        // Cleared so the marker does not carry into the next call on this thread.
        drawnInCall.remove()
        return result
    }

    /** 通知卡：登记卡片（背景 drawable 的）区域，按探针角色清 heads-up 令牌；卡片在 QS / 通知材质域时玻璃接管背景材质。 */
    private fun notifCard(spec: HookSpec, chain: XposedInterface.Chain): Any? {
        // Argument 1 must be the background Drawable; otherwise the host draws normally.
        val d = chain.getArg(1) as? Drawable ?: return chain.proceed()
        val host = hostViewOf(d) ?: hostViewOf(chain.thisObject)
        probe(spec, host)
        // MaterialPolishPolicy decides ownership. When it declines, the region is still registered
        // but the host keeps its own material.
        return glassOver(spec, chain, chain.thisObject, d, host, MaterialPolishPolicy.usePolishedMaterial(host))
    }

    /** spec 的探针角色：arm 武装令牌、consume 命中即消费、clear 目标一致时清除；返回 consume 是否命中。 */
    private fun probe(spec: HookSpec, target: Any?): Boolean {
        // A spec without a probe never matches.
        val p = spec.probe ?: return false
        when (p.role) {
            "arm" -> target?.let { ProbeRegistry.arm(p.group, it, p.ttlMs) }
            "consume" -> if (ProbeRegistry.matches(p.group, target)) {
                // A consume match clears the token, so one armed token answers only once.
                ProbeRegistry.clearIfMatch(p.group, target)
                return true
            }
            "clear" -> ProbeRegistry.clearIfMatch(p.group, target)
        }
        return false
    }

    /** suppress.fields 在宿主方法执行期间写中性值、返回后还原（SuppressPolicy）；音量宿主保留原生遮罩。 */
    private fun suppressField(spec: HookSpec, loader: ClassLoader, chain: XposedInterface.Chain): Any? {
        // A call without a receiver passes straight through.
        val self = chain.thisObject ?: return chain.proceed()
        if (VolumeMaskGuard.isVolumeHost(hostViewOf(self))) return chain.proceed()
        val bindings = spec.suppress.fields.mapNotNull { f ->
            val owner = f.ownerClass?.let { Class.forName(it, false, loader) } ?: self.javaClass
            // A field that no class in the hierarchy declares is skipped.
            val field = fieldOf(owner, f.name) ?: return@mapNotNull null
            // Neutral values go through Long.decode, so decimal, 0x and # forms parse; "0x10"
            // gives 16. Without any neutral value the field is set to 0.
            val neutral = (f.neutralValue ?: spec.suppress.neutralValue)?.let { java.lang.Long.decode(it).toInt() } ?: 0
            SuppressPolicy.FieldBinding(f.name, field, { self }, neutral)
        }
        return SuppressPolicy.suppressFieldsThenProceed(chain, bindings)
    }

    /**
     * Searches the superclasses for the first declared field with this name and makes it
     * accessible; null if none has it.
     */
    private fun fieldOf(cls: Class<*>, name: String): Field? = generateSequence<Class<*>>(cls) { it.superclass }
        .firstNotNullOfOrNull { c -> runCatching { c.getDeclaredField(name) }.getOrNull() }?.apply { isAccessible = true }

    /** 跳过宿主调用（音量宿主照常）；撤销时绘制类让宿主重绘，设值类按最后一次被跳过的参数重放。 */
    private fun suppressReturn(spec: HookSpec, loader: ClassLoader): SpecEffect {
        // Weak keys let skipped receivers be collected. Only the last skipped call per receiver is
        // kept.
        val skipped = Collections.synchronizedMap(WeakHashMap<Any, Array<Any?>>())
        // A method taking a Canvas counts as drawing, so restore redraws it instead of replaying
        // arguments.
        val draws = CANVAS in spec.match.params
        return SpecEffect(false, { replay(spec, loader, skipped, draws) }) { c ->
            if (VolumeMaskGuard.isVolumeHost(hostViewOf(c.thisObject))) return@SpecEffect c.proceed()
            // Drawing calls store an empty array because restore only needs the receiver.
            c.thisObject?.let { skipped[it] = if (draws) emptyArray() else c.args.toTypedArray() }
            // Returning null skips the host method.
            null
        }
    }

    /** 模糊类型强制为平台静态并按探针角色武装 heads-up 令牌；撤销时清令牌并按原类型重设。 */
    private fun forceBlurType(spec: HookSpec, loader: ClassLoader): SpecEffect {
        val originals = Collections.synchronizedMap(WeakHashMap<Any, Array<Any?>>())
        return SpecEffect(false, {
            // Clears the whole probe group before reapplying the original types.
            spec.probe?.let { ProbeRegistry.clear(it.group) }
            replay(spec, loader, originals, false)
        }) { c ->
            val proxy = c.thisObject
            // Read from a public static field on the receiver's class; getField throws if that
            // class lacks the field.
            val forced = proxy.javaClass.getField("BLUR_TYPE_PLATFORM_STATIC").getInt(null)
            // Only the latest arguments per receiver are kept, and restore reapplies them.
            originals[proxy] = c.args.toTypedArray()
            probe(spec, hostViewOf(proxy) ?: proxy)
            // Passes one argument, so the hooked method must take exactly the blur type.
            c.proceed(arrayOf<Any?>(forced))
        }
    }

    /** 把记下的调用按原参数重放（效果直通），或对绘制类只让宿主重绘。 */
    private fun replay(spec: HookSpec, loader: ClassLoader, calls: MutableMap<Any, Array<Any?>>, redrawOnly: Boolean) {
        // The snapshot is taken and cleared under the map's lock, so calls recorded during replay
        // stay for the next restore.
        val snapshot = synchronized(calls) { calls.toList().also { calls.clear() } }
        // If the method cannot be resolved, restore falls back to redraws, as for drawing specs.
        val method = if (redrawOnly) null else runCatching { Matcher.resolveMethod(loader, spec.match) }.getOrNull()
        for ((target, args) in snapshot) runCatching {
            // The replay runs with bypass set, so the spec's own effect passes it through instead
            // of suppressing or recording it again.
            if (method == null) hostViewOf(target)?.postInvalidate() else bypassing { method.invoke(target, *args) }
        }.onFailure { Lg.w(TAG, "restore: ${spec.id} replay failed", it) }
    }

    /** 文字按所在位置可读的颜色（TextColorPolicy）；状态栏文字与展开按钮数字不改，null 为保持原色。 */
    private fun readableColor(tv: TextView, color: Int): Int? {
        if (TextScopeMatcher.isInStatusBarArea(tv) || TextScopeMatcher.isExpandButtonNumber(tv)) return null
        val loc = IntArray(2).also { tv.getLocationOnScreen(it) }
        // Samples at the view's screen centre; a 200x40 view at (100, 500) samples (200, 520).
        return TextColorPolicy.resolveReadableTextColor(tv, color, loc[0] + tv.width / 2, loc[1] + tv.height / 2)
    }

    private fun setTextColorContrast(c: XposedInterface.Chain): Any? {
        val tv = c.thisObject as TextView
        val color = c.getArg(0) as Int
        val readable = readableColor(tv, color)
        // When the color is kept, any remembered original is dropped and the host's color is
        // applied.
        if (readable == null || readable == color) {
            textOriginals.remove(tv)
            return c.proceed()
        }
        // The host's color is remembered before the readable one replaces it, so restore can write
        // it back.
        textOriginals[tv] = color
        return c.proceed(arrayOf<Any?>(readable))
    }

    /** onDraw 前按当前位置与开关重新取色，变了就写回（区域出现或移开后文字跟着变）。 */
    private fun resampleTextColor(tv: TextView) {
        // Works from the remembered original when there is one, so repeated resamples do not drift
        // from it.
        val base = textOriginals[tv] ?: tv.currentTextColor
        val want = readableColor(tv, base) ?: base
        if (want == tv.currentTextColor) return
        // The original is remembered only while the shown color differs from it.
        if (want == base) textOriginals.remove(tv) else textOriginals[tv] = base
        // bypassing keeps textSetTextColorContrast from rewriting this color.
        bypassing { tv.setTextColor(want) }
    }

    private fun restoreTextColors() {
        // The snapshot is taken under the map's lock; each view then gets its original color back
        // with effects bypassed.
        val snapshot = synchronized(textOriginals) { textOriginals.toList().also { textOriginals.clear() } }
        bypassing { for ((tv, color) in snapshot) tv.setTextColor(color) }
    }

    /** 登记宿主区域，并在之后每次布局时重登记（每个宿主只挂一个监听）。 */
    private fun followLayout(spec: HookSpec, v: View) {
        // put returns null only the first time for a view, so each view gets one listener; later
        // calls just update its spec.
        if (followed.put(v, spec) == null) {
            // The listener looks up the current spec in followed on each layout and does nothing
            // while power save turns glass off.
            v.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
                if (!isPowerSaveGlassOff()) followed[view]?.let { registerDrawn(it, view) }
            }
        }
        // The region is registered immediately as well, without waiting for the next layout.
        registerDrawn(spec, v)
    }

    /** 撤销一条 spec 登记的区域：移出登记表并让宿主重绘。 */
    private fun dropRegions(specId: String) {
        // Removing entries while iterating is allowed on ConcurrentHashMap; hosts still alive are
        // asked to redraw without the glass.
        for ((id, e) in screenRegionMap) {
            if (e.sourceTag != specId) continue
            screenRegionMap.remove(id)
            e.host.get()?.postInvalidate()
        }
    }

    /**
     * 在 [canvas] 上为登记区域 [entry] 画液态玻璃：[local] 为它在画布上的矩形，背板取样按 entry.region 的屏幕位置。
     * 需硬件画布（RuntimeShader）与背板，没有背板时同步抓首帧；参数取 GlassRegistry 预设，圆角取 entry.cornerRadius，
     * 元素类为 MetaBall 时走黏连变体（对方为最近的相邻玻璃）。画成返回 true 并记下渲染腿 [leg]。着色一步（[LiquidGlassShader.draw]）与桌面共用。
     */
    fun drawGlass(canvas: Canvas, entry: GlassRegion, local: RectF, leg: String): Boolean {
        // Returns false on a software canvas, empty bounds, or while this thread is capturing,
        // leaving the caller's fallback in charge.
        if (!canvas.isHardwareAccelerated || local.isEmpty || capturing.get() == true) return false
        // With no backdrop yet, a first-frame capture is requested and its burst stops once a
        // backdrop exists. This frame still returns false if no backdrop came back synchronously.
        if (backdrop == null) CaptureEngine.triggerFirstFrameCaptureWithBurst({ backdrop != null }, leg, false, true)
        val src = backdrop ?: return false
        val r = entry.region
        var params = LiquidGlassShader.Params.of(local.width(), local.height(), entry.cornerRadius, GlassRegistry.overridesFor(entry.id))
        // The MetaBall variant is chosen by the element's class name as recorded in GlassRegistry.
        val metaball = GlassRegistry.classOf(entry.id)?.contains("MetaBall") == true
        if (metaball) {
            // The partner is the first bridge pair that lists this element. Its rectangle is
            // shifted by r.left and r.top into coordinates relative to this element.
            debugBridgePairs().firstOrNull { it.aId == entry.id || it.bId == entry.id }?.let { p ->
                screenRegionMap[if (p.aId == entry.id) p.bId else p.aId]?.let { o ->
                    params = params.copy(metaRect = RectF(o.region).apply { offset(-r.left, -r.top) }, metaCorner = o.cornerRadius, metaK = p.k)
                }
            }
        }
        LiquidGlassShader.draw(canvas, src, backdropScale, r, local.left, local.top, params, metaball)
        // renderLeg is set only after a successful draw, so dumps show the last leg that actually
        // rendered.
        entry.renderLeg = leg
        return true
    }

    // ---- 背板捕获：CaptureEngine 的回调，按 CapturePolicy 的时机在主线程抓屏（与宿主绘制同线程） ----

    private const val CONTINUOUS_MS = 1500L
    /**
     * After a first-frame capture, up to six follow-up frames are taken unless stop returns true
     * earlier.
     */
    private const val BURST_FRAMES = 6

    @Volatile private var hostLoader: ClassLoader? = null
    /** 最近一次抓到的屏幕背板，按 [backdropScale] 缩小。 */
    @Volatile var backdrop: Bitmap? = null
        private set
    /**
     * The scale the current backdrop was captured at; the shader uses it to map screen positions
     * into the bitmap.
     */
    @Volatile private var backdropScale = 1f
    /**
     * The time of the last successful capture, and the base for every minimum-interval and dedup
     * check.
     */
    @Volatile private var lastCaptureMs = 0L
    /**
     * The continuous loop runs until this time; startContinuous pushes it forward.
     */
    @Volatile private var continuousUntilMs = 0L
    @Volatile private var continuousRunning = false
    /**
     * Coalesces background requests: while one post is pending, further requests are dropped.
     */
    @Volatile private var backgroundPending = false
    /** 本线程正在抓屏（替身屏幕在此线程重绘）：玻璃不画，背板不含玻璃层。 */
    private val capturing = ThreadLocal<Boolean>()

    /** 把背板捕获接到 CaptureEngine 的回调上，抓屏类族从宿主 [loader] 解析（用 [drawGlass] 的进程各接一次）。 */
    fun attachBackdropCapture(loader: ClassLoader) {
        hostLoader = loader
        attachCaptureCallbacks()
    }

    private fun attachCaptureCallbacks() = CaptureEngine.attach(
        background = { contentChange ->
            if (!backgroundPending &&
                (contentChange || SystemClock.uptimeMillis() - lastCaptureMs >= CapturePolicy.bgCaptureMinIntervalMs())) {
                backgroundPending = true
                // The flag is cleared inside the posted task before capturing, so a request made
                // during capture can queue again.
                mainHandler().post { backgroundPending = false; captureBackdrop("background") }
            }
        },
        mainThread = { mainHandler().post { captureBackdrop("main") } },
        firstFrame = { burstStop, tag, _, mainSync, bypassDedup ->
            // 主线程同步首帧：一个持续捕获间隔内已抓过则去重
            if (mainSync && Looper.myLooper() === Looper.getMainLooper()) {
                // Dedup skips the synchronous capture when one happened within a continuous
                // interval, unless bypassDedup is set; the burst is scheduled either way.
                if (bypassDedup || SystemClock.uptimeMillis() - lastCaptureMs >= CapturePolicy.continuousCaptureIntervalMs()) captureBackdrop(tag)
            } else {
                mainHandler().post { captureBackdrop(tag) }
            }
            burst(burstStop, tag, BURST_FRAMES)
        },
        headsUpContinuous = { startContinuous("headsup") },
        panelContinuous = { startContinuous("panel") },
        cardContinuous = { startContinuous("card") },
        bannerContinuous = { startContinuous("banner") },
    )

    /**
     * 抓一帧屏幕作背板：CaptureApi 解析的 ScreenCapture 类族，按 CapturePolicy 缩放，计入抓屏熔断；
     * 失败按重试策略再抓，成功后让玻璃宿主重绘。
     */
    private fun captureBackdrop(tag: String, attempt: Int = 0): Boolean {
        // A nested call on a thread that is already capturing, or a refusal from beginCapture,
        // returns false without capturing.
        if (capturing.get() == true || !CaptureApi.beginCapture()) return false
        capturing.set(true)
        try {
            val scale = CapturePolicy.bgCaptureScale()
            // backdrop, its scale and lastCaptureMs change only on success; a failed capture keeps
            // the previous bitmap.
            backdrop = CaptureApi.captureDisplay(hostLoader, scale)
            backdropScale = scale
            lastCaptureMs = SystemClock.uptimeMillis()
            CaptureApi.recordSuccess()
        } catch (t: Throwable) {
            CaptureApi.recordFailure("$tag ${t.javaClass.simpleName}")
            Lg.w(TAG, "capture: $tag failed (attempt ${attempt + 1})", t)
            // Example: with a limit of 2, attempts 0, 1 and 2 run, so up to three tries spaced by
            // bgCaptureRetryMs.
            if (CapturePolicy.bgCaptureRetryEnabled() && attempt < CapturePolicy.bgCaptureRetryLimit()) {
                mainHandler().postDelayed({ captureBackdrop(tag, attempt + 1) }, CapturePolicy.bgCaptureRetryMs().toLong())
            }
            return false
        } finally {
            // Cleared in finally, before host invalidation, so the redraw that follows draws glass
            // again.
            capturing.remove()
        }
        // Only a successful capture redraws the registered hosts.
        invalidateRegisteredHostViews()
        return true
    }

    /** 首帧后的补抓：每个持续捕获间隔一帧，直到 [stop] 或抓满 [left] 帧。 */
    private fun burst(stop: () -> Boolean, tag: String, left: Int) {
        if (left <= 0) return
        mainHandler().postDelayed({
            // stop is checked before each frame; once it returns true, no further frames are
            // scheduled.
            if (!stop()) {
                captureBackdrop(tag)
                burst(stop, tag, left - 1)
            }
        }, CapturePolicy.continuousCaptureIntervalMs())
    }

    /** 持续捕获：按面板帧率抓到窗口期结束，再次调用延长窗口；无区域或省电时停。 */
    private fun startContinuous(tag: String) {
        // Every call moves the deadline to now plus 1500ms, so a running loop is extended instead
        // of a second one being started.
        continuousUntilMs = SystemClock.uptimeMillis() + CONTINUOUS_MS
        if (continuousRunning) return
        continuousRunning = true
        mainHandler().post(object : Runnable {
            override fun run() {
                // The loop also stops early once no region is registered or power save turns glass
                // off.
                if (SystemClock.uptimeMillis() >= continuousUntilMs || screenRegionMap.isEmpty() || isPowerSaveGlassOff()) {
                    continuousRunning = false
                    return
                }
                captureBackdrop(tag)
                mainHandler().postDelayed(this, CapturePolicy.continuousCaptureIntervalMs())
            }
        })
    }

    /** 周期捕获：有玻璃区域时按周期间隔刷新背板（capture_mode 关闭、省电或未到最小间隔时跳过）。 */
    private val periodicCapture: Runnable = object : Runnable {
        override fun run() {
            // Each tick captures only if periodic capture is enabled, a region exists, glass is
            // on, and the minimum interval since the last capture has passed.
            if (CapturePolicy.isPeriodicCaptureEnabled() && screenRegionMap.isNotEmpty() && !isPowerSaveGlassOff() &&
                SystemClock.uptimeMillis() - lastCaptureMs >= CapturePolicy.bgCaptureMinIntervalMs()) {
                captureBackdrop("periodic")
            }
            // Reschedules on every run, including skipped ones, so the loop never stops on its
            // own.
            mainHandler().postDelayed(this, CapturePolicy.periodicCaptureIntervalMs().toLong())
        }
    }
}
