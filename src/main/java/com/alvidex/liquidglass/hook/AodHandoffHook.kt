/*
 * Intercepts the SystemUI keyguard transition repository's startTransition and updateTransition
 * through Xposed hooks, records their arguments, then lets the original call proceed. A start
 * reads the from and to names and resolves them into currentEdge through SceneStateMapper. An
 * update stores a clamped progress and, when the preference gate is on and both an edge and the
 * bridge exist, feeds it to TransitionBridge and logs the evaluated parameters. A screen on/off
 * receiver flips stopped and moves the guard's generation; starts and updates whose last start
 * token is no longer current are counted as replays. install must run first so that api, the
 * getters and the bridge exist; all logging is throttled per key.
 */
package com.alvidex.liquidglass.hook

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.engine.ContentLayerConfig
import com.alvidex.liquidglass.engine.MaskLayerConfig
import com.alvidex.liquidglass.engine.SceneStateMapper
import com.alvidex.liquidglass.engine.ScreenMetrics
import com.alvidex.liquidglass.engine.StyleCapabilities
import com.alvidex.liquidglass.engine.TransitionBridge
import com.alvidex.liquidglass.engine.TransitionEdge
import com.alvidex.liquidglass.engine.TransitionEvaluator
import com.alvidex.liquidglass.engine.TransitionProfile
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Hook SystemUI 的 KeyguardTransitionRepositoryImpl，记录 AOD 过渡的起止与进度并喂给 TransitionBridge。
 */
object AodHandoffHook {

    /** 亮灭屏代数，用于识别旧过渡的重放更新。 */
    val guard = HandoffReplayGuard()

    /**
     * Set by install; until then refreshGate cannot read preferences and returns the cached value.
     */
    private var api: XposedInterface? = null

    /** 开关读取结果缓存，GATE_TTL_MS 内不重复读取。 */
    @Volatile private var gateEnabled: Boolean = false

    /** 上次读取开关的 uptime 毫秒。 */
    @Volatile private var gateReadAt: Long = 0L

    // ---------- 计数 ----------
    private val startHits = AtomicLong()
    /**
     * Incremented at the top of recordUpdate, so calls whose later parsing throws are still
     * counted.
     */
    private val updateHits = AtomicLong()
    /** 被 guard 判定为过期的 start/update 计数。 */
    private val replayDrops = AtomicLong()

    // ---------- 最近一次记录的状态 ----------
    @Volatile private var lastFrom: String = "?"
    @Volatile private var lastTo: String = "?"
    @Volatile private var lastUuid: String = "?"
    /**
     * NaN means no usable progress, and feedBridge skips the bridge while it is NaN.
     */
    @Volatile private var lastProgress: Float = Float.NaN
    @Volatile private var lastState: String = "?"
    /**
     * Starts at -1 before any start; after that it is the guard generation captured at the latest
     * start, and each later start or update checks it with stillCurrent.
     */
    @Volatile private var lastStartToken: Long = -1L
    /**
     * Only reported in the log line built by report.
     */
    @Volatile private var lastStartInWindow: Boolean = false

    /** 当前识别出的过渡边；无法识别时为 null。 */
    @Volatile private var currentEdge: TransitionEdge? = null

    /**
     * Passed as both arguments of setCapabilities on every bridge created here.
     */
    private val HOST_CAPABILITIES = StyleCapabilities(false, true, true)

    /**
     * Null until install has run; feedBridge returns early and bridgeOrNull yields null in that
     * case.
     */
    private var bridge: TransitionBridge? = null

    /**
     * Each method is hooked in its own try, so one failed lookup still leaves the other hook
     * mounted. installed becomes true only when at least one hook mounts, so a later call after a
     * total failure retries everything, while a call after success returns early. The receiver and
     * the bridge are set up whatever the hook count, and a retry replaces the bridge.
     */
    fun install(api: XposedInterface, classLoader: ClassLoader) {
        if (installed) {
            logThrottled("aod-install-dup", "已装载，跳过 repeat=${startHits.get()}/${updateHits.get()}")
            return
        }
        this.api = api
        // This first read stamps gateReadAt, so the read further down usually returns this cached
        // value within GATE_TTL_MS.
        refreshGate()

        var hooked = 0

        try {
            val repoClass = Class.forName(CLASS_REPO, false, classLoader)
            val infoClass = Class.forName(CLASS_TRANSITION_INFO, false, classLoader)
            val stateClass = Class.forName(CLASS_TRANSITION_STATE, false, classLoader)
            val continuationClass = Class.forName("kotlin.coroutines.Continuation", false, classLoader)

            // If either getter is missing, the outer catch fires and neither method is hooked.
            fromGetter = infoClass.getMethod("getFrom")
            toGetter = infoClass.getMethod("getTo")

            // --- startTransition(TransitionInfo, Continuation) ---
            try {
                val method = repoClass.getDeclaredMethod(METHOD_START, infoClass, continuationClass)
                api.hook(method)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        try {
                            // Argument parsing errors are caught here, so report and chain.proceed
                            // still run and the original startTransition is never skipped.
                            recordStart(chain.getArg(0))
                        } catch (t: Throwable) {
                            logThrottled("aod-arg", "start 参数解析失败 ${t.javaClass.simpleName} start=${startHits.get()}")
                        }
                        // Runs after recording so the log includes this call; start and update
                        // share the aod-hit throttle key.
                        report("aod-hit")
                        chain.proceed()
                    }
                hooked++
            } catch (t: Throwable) {
                Lg.e(TAG, "aod-install startTransition 失败 ${t.javaClass.simpleName}: ${t.message}", t)
            }

            // --- updateTransition(UUID, Float, TransitionState, Continuation) ---
            try {
                val method = repoClass.getDeclaredMethod(
                    METHOD_UPDATE,
                    UUID::class.java,
                    java.lang.Float.TYPE,
                    stateClass,
                    continuationClass
                )
                api.hook(method)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        try {
                            // Arguments are the transition UUID, the boxed Float progress and the
                            // TransitionState.
                            recordUpdate(chain.getArg(0), chain.getArg(1), chain.getArg(2))
                        } catch (t: Throwable) {
                            logThrottled("aod-arg", "update 参数解析失败 ${t.javaClass.simpleName} upd=${updateHits.get()}")
                        }
                        report("aod-hit")
                        chain.proceed()
                    }
                hooked++
            } catch (t: Throwable) {
                Lg.e(TAG, "aod-install updateTransition 失败 ${t.javaClass.simpleName}: ${t.message}", t)
            }
        } catch (t: Throwable) {
            Lg.e(TAG, "aod-install 类解析失败 ${t.javaClass.simpleName}: ${t.message}", t)
        }

        installed = hooked > 0
        // Runs on every install attempt, and it returns early when a receiver is already
        // registered.
        registerScreenReceiver()
        bridge = createBridge()
        val gate = refreshGate()
        Lg.i(
            TAG,
            "aod-install hook=$hooked/2 installed=$installed gate=$gate " +
                "hits start=${startHits.get()} upd=${updateHits.get()} " +
                "bridge=${bridge != null}"
        )
    }

    /**
     * 按屏幕尺寸创建 TransitionBridge，并设置 HOST_CAPABILITIES。
     */
    private fun createBridge(): TransitionBridge {
        val ctx = Lg.processContext()
        val metrics = ctx?.resources?.displayMetrics
        // Falls back to 1080x2400 at density 1 when there is no process context or a size is not
        // positive.
        val widthPx = metrics?.widthPixels?.toFloat()?.takeIf { it > 0f } ?: 1080f
        val heightPx = metrics?.heightPixels?.toFloat()?.takeIf { it > 0f } ?: 2400f
        val evaluator = TransitionEvaluator(
            defaultProfile = TransitionProfile(
                mask = MaskLayerConfig(true),
                content = ContentLayerConfig()
            )
        )
        return TransitionBridge(
            screen = ScreenMetrics(widthPx = widthPx, heightPx = heightPx, density = metrics?.density ?: 1f),
            evaluator = evaluator
        ).apply { setCapabilities(HOST_CAPABILITIES, HOST_CAPABILITIES) }.also {
            Lg.i(TAG, "aod-bridge ready ${widthPx.toInt()}x${heightPx.toInt()} caps host=mask+crossfade")
        }
    }

    /**
     * 读取 master_enabled && alive_aod_handoff；读取失败时保持上一次的结果。
     */
    private fun refreshGate(): Boolean {
        val now = SystemClock.uptimeMillis()
        // A zero gateReadAt means never read. Example: after a read at 1000 ms, calls through 1499
        // return the cache, and a call at 1500 reads again.
        if (gateReadAt != 0L && now - gateReadAt < GATE_TTL_MS) {
            return gateEnabled
        }
        // Stamped before reading, so a failed read or a missing api also waits a full TTL before
        // the next attempt.
        gateReadAt = now
        val a = api ?: return gateEnabled
        val live = try {
            val sp = Prefs.read(a)
            // Both keys default to false, so a missing key disables the feed.
            sp.getBoolean("master_enabled", false) &&
                sp.getBoolean("alive_aod_handoff", false)
        } catch (t: Throwable) {
            logThrottled("aod-gate-read", "读键失败 ${t.javaClass.simpleName} 保持 $gateEnabled")
            // On failure the previous result is kept instead of switching off.
            gateEnabled
        }
        gateEnabled = live
        return gateEnabled
    }

    private fun recordStart(info: Any?) {
        startHits.incrementAndGet()
        if (info != null) {
            // Uses the getter's return value via toString; a null return leaves the previous name
            // in place.
            fromGetter?.safeEnumName(info)?.let { lastFrom = it }
            toGetter?.safeEnumName(info)?.let { lastTo = it }
        }
        // A start whose previous start's token is no longer current follows a screen off/on.
        // Stale starts are only counted, never dropped; recording and edge resolution still
        // proceed.
        if (!guard.stillCurrent(lastStartToken)) {
            replayDrops.incrementAndGet()
        }
        lastStartToken = guard.generation()
        // Only logged by report.
        lastStartInWindow = guard.startWithinWindow(SystemClock.uptimeMillis())
        val resolved = resolveEdge()
        if (resolved != null) {
            currentEdge = resolved
            logThrottled("aod-edge", "edge=$resolved from=$lastFrom to=$lastTo")
        } else {
            // Cleared so that later updates are not fed under the edge of an earlier transition.
            currentEdge = null
            logThrottled(
                "aod-edge-unknown",
                "边未识别 from=$lastFrom to=$lastTo（待真机校准命名）",
                UNKNOWN_EDGE_LOG_MS
            )
        }
    }

    private fun recordUpdate(id: Any?, raw: Any?, st: Any?) {
        updateHits.incrementAndGet()
        // Keeps the first 8 characters of the UUID text for logs; a non-UUID argument gives "?".
        lastUuid = (id as? UUID)?.toString()?.take(8) ?: "?"
        // A null or non-Float argument becomes NaN; otherwise 1.2 becomes 1.0 and -0.1 becomes 0.
        val progress = raw as? Float
        lastProgress = normalizeProgress(progress ?: Float.NaN)
        lastState = st?.toString() ?: "?"
        // Compares against the token stored by the latest start; updates never change that token.
        if (!guard.stillCurrent(lastStartToken)) {
            replayDrops.incrementAndGet()
        }
        feedBridge()
    }

    private fun resolveEdge(): TransitionEdge? = SceneStateMapper.resolveEdge(lastFrom, lastTo)

    /**
     * 开关打开、已识别过渡边且进度有效时，把进度送入 Bridge 并记录评估结果。
     */
    private fun feedBridge() {
        // The gate is checked first and may reread preferences once GATE_TTL_MS has passed.
        if (!refreshGate()) return
        val bridge = this.bridge ?: return
        val edge = currentEdge ?: return
        val progress = lastProgress
        if (progress.isNaN()) return
        bridge.onSystemProgress(edge, progress)
        // The parameters are used only for the throttled log, every BRIDGE_LOG_MS at most.
        val params = bridge.evaluateNow()
        logThrottled(
            "aod-bridge",
            String.format(
                Locale.US,
                "edge=%s t=%.3f mask=%b r=%.0f dstA=%.2f srcA=%.2f cam=%.2f/%.2f",
                edge,
                params.t,
                params.maskEnabled,
                params.maskRadius,
                params.dstAlpha,
                params.srcAlpha,
                params.cameraX,
                params.cameraY
            ),
            BRIDGE_LOG_MS
        )
    }

    /**
     * Returns the bridge created by the latest install, or null before install.
     */
    fun bridgeOrNull(): TransitionBridge? = bridge

    /**
     * Exceptions from invoke reach the caller; recordStart runs inside the hook's try, so they end
     * up in the aod-arg log.
     */
    private fun Method.safeEnumName(target: Any): String? =
        invoke(target)?.toString()

    private fun report(kind: String) {
        val gate = refreshGate()
        val p = progressText(lastProgress)
        val msg = String.format(
            Locale.US,
            "start=%d upd=%d drop=%d from=%s to=%s uuid=%s p=%s state=%s gen=%d wake=%d win=%b gate=%b stop=%b",
            startHits.get(),
            updateHits.get(),
            replayDrops.get(),
            lastFrom,
            lastTo,
            lastUuid,
            p,
            lastState,
            guard.generation(),
            guard.wakeSerial(),
            lastStartInWindow,
            gate,
            stopped
        )
        // While the screen is off, every kind shares the aod-stopped key, so all hits together log
        // at most once per THROTTLE_MS.
        logThrottled(if (stopped) "aod-stopped" else kind, msg)
    }

    /**
     * 注册亮屏/灭屏广播：灭屏时置 stopped 并推进 guard 代数，亮屏时恢复。
     */
    private fun registerScreenReceiver() {
        // A retried install (no hook mounted before) keeps the receiver it already registered.
        if (screenReceiver != null) return
        // Without a process context nothing is registered, and stopped stays false.
        val ctx = Lg.processContext()
        if (ctx == null) {
            logThrottled("aod-screen-reg", "进程 context 为空，停机点未挂（打印不停机）")
            return
        }
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    try {
                        val action = intent?.action
                        when (action) {
                            Intent.ACTION_SCREEN_ON -> {
                                stopped = false
                                // The guard returns the generation, which is logged along with the
                                // wake serial.
                                val g = guard.onScreenOn(SystemClock.uptimeMillis())
                                Lg.i(TAG, "aod-screen on gen=$g wake=${guard.wakeSerial()}")
                            }
                            Intent.ACTION_SCREEN_OFF -> {
                                stopped = true
                                val g = guard.onScreenOff()
                                Lg.i(TAG, "aod-screen off gen=$g wake=${guard.wakeSerial()}")
                            }
                        }
                    } catch (t: Throwable) {
                        logThrottled("aod-screen-err", "屏幕广播处理失败 ${t.javaClass.simpleName}")
                    }
                }
            }
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; older releases
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.applicationContext.registerReceiver(
                    receiver, filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                ctx.applicationContext.registerReceiver(receiver, filter)
            }
            // Stored only after a successful registration, so a failed attempt is tried again on
            // the next install.
            screenReceiver = receiver
            Lg.i(TAG, "aod-screen 停机点已挂 stop=$stopped")
        } catch (t: Throwable) {
            logThrottled("aod-screen-reg", "屏幕广播注册失败 ${t.javaClass.simpleName} 停机点为 stub")
        }
    }

    /** 已注册的亮灭屏接收器；注册成功前为 null。 */
    @Volatile private var screenReceiver: BroadcastReceiver? = null

    /** 灭屏后为 true，亮屏后为 false。 */
    @Volatile
    internal var stopped: Boolean = false

    private const val TAG = "LgAod"

    /**
     * Default gap between two logs under the same key.
     */
    private const val THROTTLE_MS = 2000L

    private const val BRIDGE_LOG_MS = 500L

    private const val UNKNOWN_EDGE_LOG_MS = 5_000L

    /**
     * How long a gate read is reused before Prefs is read again.
     */
    private const val GATE_TTL_MS = 500L

    private const val CLASS_REPO = "com.android.systemui.keyguard.data.repository.KeyguardTransitionRepositoryImpl"
    private const val CLASS_TRANSITION_INFO = "com.android.systemui.keyguard.shared.model.TransitionInfo"
    private const val CLASS_TRANSITION_STATE = "com.android.systemui.keyguard.shared.model.TransitionState"
    private const val METHOD_START = "startTransition"
    private const val METHOD_UPDATE = "updateTransition"

    /**
     * True once at least one hook has been mounted; install returns early while it is true.
     */
    @Volatile private var installed: Boolean = false

    /** TransitionInfo 的 getFrom / getTo，安装时解析。 */
    private var fromGetter: Method? = null
    /**
     * Null until install resolves them; recordStart then leaves from and to at their previous
     * values.
     */
    private var toGetter: Method? = null

    /** 每个 key 上次输出日志的 uptime 毫秒。 */
    private val throttleAt = ConcurrentHashMap<String, Long>()

    /** 按 key 节流输出日志，默认间隔 THROTTLE_MS；表超过 256 项时清空。 */
    private fun logThrottled(key: String, msg: String, intervalMs: Long = THROTTLE_MS) {
        val now = SystemClock.uptimeMillis()
        val last = throttleAt[key]
        // Example: a key logged at 1000 ms with the 2000 ms default is skipped for any call before
        // 3000 ms.
        if (last != null && now - last < intervalMs) return
        throttleAt[key] = now
        // Clearing forgets all timestamps, so every key may log again at once.
        if (throttleAt.size > 256) throttleAt.clear()
        Lg.i(TAG, "$key: $msg")
    }
}
