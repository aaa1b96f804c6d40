package com.alvidex.liquidglass.hook

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.debug.DebugElement
import com.alvidex.liquidglass.debug.DebugOverlay
import com.alvidex.liquidglass.glass.GlassRegistry
import com.alvidex.liquidglass.hook.capture.CapturePolicy
import com.alvidex.liquidglass.hook.spec.EngineLog
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min

/**
 * SystemUI 玻璃总控：保存 api，维护屏幕玻璃区域登记表 [screenRegionMap]（区域效果写入，文字取色与调试浮层读取），
 * 缓存省电 / 锁屏状态，注册省电、锁屏与诊断 dump 三路广播，启动调试浮层，
 * 并为左右滑动的通知行播放翻转（tilt）动画，由 [NotifTiltPumpTick] 逐帧驱动。
 */
object BlurDrawHook {

    private const val TAG = "LiquidGlass"

    /** 诊断快照写入 SystemUI 缓存目录下的这个文件。 */
    const val DUMP_FILE_NAME = "lg_snapshot.txt"

    private const val ROW = "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow"
    private val SWIPE_HELPERS = listOf(
        "com.android.systemui.SwipeHelper",
        "com.android.systemui.statusbar.notification.stack.NotificationSwipeHelper",
    )
    private const val TILT_MS = 360L
    // 相距不超过 24dp 的两块玻璃视为黏连（调试浮层画桥）。
    private const val BRIDGE_REACH_DP = 24f

    @Volatile
    var api: XposedInterface? = null

    // ---- 偏好（安装时读一次，之后随偏好变化刷新） ----
    @Volatile var moduleLogEnabled = false
    @Volatile var textForceWhiteEnabled = false
    @Volatile var textContrastEnabled = false
    @Volatile var headsUpTextFollowEnabled = false
    @Volatile var maskTextColor: Int = 0xFFFFFFFF.toInt()
    @Volatile private var notifTiltStrengthDeg = 8

    // 偏好监听需强引用持有。
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { p, _ -> readPrefs(p) }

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
    @Volatile private var powerSaveOn = false
    @Volatile var cachedKeyguardLockedAt = 0L
    @Volatile private var keyguardLocked = false

    @Volatile private var systemUiContext: Context? = null
    @Volatile private var handler: Handler? = null

    // ---- 通知翻转 ----
    /** 一条通知行的翻转：[flyOffset] 度起，在 [endMs] 前回落到 0。 */
    class NotifTiltAnim(val target: WeakReference<View>, val startMs: Long, val endMs: Long, var flyOffset: Float) {
        fun angleAt(nowMs: Long): Float {
            val p = ((nowMs - startMs).toFloat() / (endMs - startMs)).coerceIn(0f, 1f)
            return flyOffset * (1f - p)
        }
    }

    val notifTiltAnims = CopyOnWriteArrayList<NotifTiltAnim>()
    @Volatile var notifTiltPumpRunning = false
    val logThrottleLastTimes = ConcurrentHashMap<String, Long>()
    private val tiltCamera by lazy { Camera() }
    private val tiltMatrix = Matrix()

    fun install(api: XposedInterface, loader: ClassLoader) {
        this.api = api
        systemUiContext = null
        powerSaveMeasuredAt = 0L
        cachedKeyguardLockedAt = 0L
        EngineLog.attach { Prefs.read(api) }
        GlassRegistry.attach { Prefs.read(api) }
        // 翻转帧泵运行即视为有动效，面板捕获走全帧率。
        CapturePolicy.attach(api) { notifTiltPumpRunning }
        runCatching {
            val prefs = Prefs.read(api)
            prefs.registerOnSharedPreferenceChangeListener(prefsListener)
            readPrefs(prefs)
        }.onFailure { Lg.e(TAG, "blur: prefs attach failed", it) }
        val ctx = resolveSystemUiContext()
        if (ctx != null) registerReceivers(ctx) else Lg.w(TAG, "blur: no SystemUI context, receivers not registered")
        runCatching { installNotifTilt(api, loader) }.onFailure { Lg.e(TAG, "notif-tilt: install failed", it) }

        // ---- 声明式 spec 玻璃：在此按 ConfigStore.loadMerged(Prefs.read(api)) 的每条 spec 建 MountRequest 并 HookEngine.mountAll ----

        // 调试浮层随模块日志开关（enable_logs）显示。
        DebugOverlay.ensureStarted(ResolveSystemUiContextRef(this), DebugSnapshotRef(this), { moduleLogEnabled })
        Lg.i(TAG, "blur: installed, log=$moduleLogEnabled tilt=${Prefs.notifTiltEnabled(api)}")
    }

    private fun readPrefs(p: SharedPreferences) {
        moduleLogEnabled = p.getBoolean("enable_logs", false)
        textForceWhiteEnabled = p.getBoolean("text_force_white", false)
        textContrastEnabled = p.getBoolean("text_contrast", false)
        headsUpTextFollowEnabled = p.getBoolean("heads_up_text_follow", false)
        maskTextColor = Prefs.readIntCompat(p, "mask_text_color", 0xFFFFFFFF.toInt())
        notifTiltStrengthDeg = Prefs.readIntCompat(p, "notif_tilt_strength", 8).coerceIn(0, 30)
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
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.registerReceiver(r, filter, if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED)
            } else {
                ctx.registerReceiver(r, filter)
            }
        }.onFailure { Lg.e(TAG, "blur: register ${r.javaClass.simpleName} failed", it) }
    }

    /** SystemUI 进程的 Application Context；取到后缓存。 */
    fun resolveSystemUiContext(): Context? = systemUiContext ?: Lg.processContext()?.also { systemUiContext = it }

    fun mainHandler(): Handler = handler ?: Handler(Looper.getMainLooper()).also { handler = it }

    /** 省电模式下关玻璃；结果缓存到 [powerSaveMeasuredAt] 被清零。 */
    fun isPowerSaveGlassOff(): Boolean {
        if (powerSaveMeasuredAt != 0L) return powerSaveOn
        powerSaveOn = runCatching {
            (resolveSystemUiContext()?.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode
        }.getOrNull() ?: false
        powerSaveMeasuredAt = SystemClock.uptimeMillis().coerceAtLeast(1L)
        return powerSaveOn
    }

    /** 锁屏状态；结果缓存到 [cachedKeyguardLockedAt] 被清零（锁屏 / 亮灭屏广播）。 */
    fun isKeyguardLocked(): Boolean {
        if (cachedKeyguardLockedAt != 0L) return keyguardLocked
        keyguardLocked = runCatching {
            (resolveSystemUiContext()?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked
        }.getOrNull() ?: false
        cachedKeyguardLockedAt = SystemClock.uptimeMillis().coerceAtLeast(1L)
        return keyguardLocked
    }

    /** 登记（或刷新）宿主 View 绘制玻璃的屏幕区域。 */
    fun registerRegion(host: View, region: RectF, cornerRadius: Float, cornerSource: String, sourceTag: String): GlassRegion {
        val id = System.identityHashCode(host)
        val entry = screenRegionMap[id]?.takeIf { it.host.get() === host }
            ?: GlassRegion(id, WeakReference(host), RectF(region), cornerRadius, cornerSource, sourceTag)
                .also { screenRegionMap[id] = it }
        entry.region.set(region)
        entry.cornerRadius = cornerRadius
        entry.cornerSource = cornerSource
        entry.sourceTag = sourceTag
        entry.lastSeenMs = SystemClock.uptimeMillis()
        return entry
    }

    /** 让全部已登记宿主重绘；宿主已回收的条目顺带移除。 */
    fun invalidateRegisteredHostViews() {
        val onMain = Looper.myLooper() === Looper.getMainLooper()
        for ((id, e) in screenRegionMap) {
            val v = e.host.get()
            if (v == null) {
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
        val title = (root.layoutParams as? WindowManager.LayoutParams)?.title?.toString().orEmpty()
        return title.contains("HeadsUp", true) || root.javaClass.name.contains("HeadsUp", true)
    }

    internal fun debugSnapshot(): List<DebugElement> = screenRegionMap.values.mapNotNull { e ->
        val v = e.host.get() ?: return@mapNotNull null
        DebugElement(e.id, RectF(e.region), e.cornerRadius, e.cornerSource, v.javaClass.name, e.sourceTag,
            e.renderLeg, e.lastSeenMs, e.host)
    }

    fun debugBridgePairs(): List<BridgePair> {
        val snap = debugSnapshot()
        val reach = BRIDGE_REACH_DP * Resources.getSystem().displayMetrics.density
        val out = ArrayList<BridgePair>()
        for (i in snap.indices) for (j in i + 1 until snap.size) {
            val a = snap[i]
            val b = snap[j]
            val ra = a.region
            val rb = b.region
            // 两轴上的缝取大者；≤0 为重叠。
            val gap = max(max(ra.left, rb.left) - min(ra.right, rb.right), max(ra.top, rb.top) - min(ra.bottom, rb.bottom))
            if (gap > reach) continue
            val box = RectF(min(ra.right, rb.right), max(ra.top, rb.top), max(ra.left, rb.left), min(ra.bottom, rb.bottom))
            box.sort()
            val overlap = gap <= 0f
            out.add(BridgePair(a.id, b.id, a.hostViewName.substringAfterLast('.'), b.hostViewName.substringAfterLast('.'),
                if (overlap) "overlap" else "gap", if (overlap) -1f else gap, if (overlap) 1f else 2f,
                1f - max(gap, 0f) / reach, box))
        }
        return out
    }

    /** 把当前登记表与状态写成文本放进 SystemUI 缓存目录，并记下路径。 */
    fun dumpSnapshotToCache() {
        val ctx = resolveSystemUiContext() ?: run { Lg.w(TAG, "lg-dump: no context"); return }
        val now = SystemClock.uptimeMillis()
        val snap = debugSnapshot()
        val text = buildString {
            append("pkg=").append(ctx.packageName).append(" uptime=").append(now).append('\n')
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
                val deg = notifTiltAnims.firstOrNull { it.target.get() === row }?.angleAt(SystemClock.uptimeMillis()) ?: 0f
                if (row == null || canvas == null || deg == 0f || !rowClass.isInstance(row)) return@intercept chain.proceed()
                val save = canvas.save()
                try {
                    tiltCamera.save()
                    tiltCamera.rotateY(deg)
                    tiltCamera.getMatrix(tiltMatrix)
                    tiltCamera.restore()
                    tiltMatrix.preTranslate(-row.width / 2f, -row.height / 2f)
                    tiltMatrix.postTranslate(row.width / 2f, row.height / 2f)
                    canvas.concat(tiltMatrix)
                    chain.proceed()
                } finally {
                    canvas.restoreToCount(save)
                }
            }
        }
        Lg.i(TAG, "notif-tilt: routes=${routes.size} draw=${draw != null}")
    }

    /** 给被手势移动的通知行起一段翻转；没有帧泵在跑时挂上 [NotifTiltPumpTick]。 */
    internal fun startNotifTilt(row: View) {
        if (!Prefs.notifTiltEnabled(api) || isPowerSaveGlassOff()) return
        val now = SystemClock.uptimeMillis()
        notifTiltAnims.removeAll { it.target.get() === row }
        val dir = if (row.translationX < 0f) -1f else 1f
        notifTiltAnims.add(NotifTiltAnim(WeakReference(row), now, now + TILT_MS, dir * notifTiltStrengthDeg))
        row.invalidate()
        if (!notifTiltPumpRunning) {
            notifTiltPumpRunning = true
            mainHandler().post(NotifTiltPumpTick())
        }
    }

    /** 到期或行已回收的翻转移除。 */
    fun pruneNotifTiltAnims(nowMs: Long) {
        notifTiltAnims.removeAll { nowMs >= it.endMs || it.target.get() == null }
    }

    /** 翻转关闭或省电时把正在播的翻转压平。 */
    fun zeroNotifFlyOffsets() {
        for (a in notifTiltAnims) a.flyOffset = 0f
    }
}
