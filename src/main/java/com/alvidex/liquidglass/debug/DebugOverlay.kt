/*
 * Runs a debug overlay inside the host process: a draggable ball window opens and closes a bottom
 * panel, a full-screen pick window catches one tap, and a non-touchable frame window outlines what
 * that tap hit. A main-thread tick, started by ensureStarted and stopped by detach, reads the
 * enabled and context providers and compares the windows that should be attached with those that
 * are; it tears everything down when debugging is off. A tap in pick mode is matched first against
 * the glass snapshot from snapshotProvider. If nothing matches, it is matched against the live
 * view trees found by reflecting on WindowManagerGlobal. The result text and boxes are shared
 * through captureResult and outputContent with the panel, the frame view and the copy button.
 * While the panel is open, the tick also rebuilds the glass list at most once per second.
 */
package com.alvidex.liquidglass.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.alvidex.liquidglass.glass.GlassRegistry
import com.alvidex.liquidglass.hook.BlurDrawHook
import com.alvidex.liquidglass.log.Lg
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 进程内调试浮层：悬浮球切换面板，可拾取屏幕上的控件并输出其玻璃登记、窗口、父链与背景信息，
 * 同时列出当前页面的玻璃绘制清单与整页 UI 树。
 *
 * 浮层由主线程节拍 [tick] 驱动，按状态增删球 / 拾取层 / 面板 / 框选层窗口；
 * 窗口枚举经 WindowManagerGlobal 反射完成。
 */
object DebugOverlay {

    // SystemUI 进程的浮窗类型（2020）；launcher 进程改用 TYPE_APPLICATION_OVERLAY。
    private const val WINDOW_TYPE: Int = 2020
    private const val WINDOW_TYPE_APP: Int = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

    /**
     * Ball diameter in dp, converted with the current display density when the ball window is
     * created; at density 3 it becomes 144 px.
     */
    private const val BALL_SIZE_DIP = 48f
    private const val TICK_MS = 66L
    /**
     * Minimum gap between two logThrottled messages that share a key.
     */
    private const val LOG_THROTTLE_MS = 2_000L
    /**
     * Panel window height as a fraction of screen height; a 2400 px tall screen gets a 1200 px
     * panel anchored to the bottom.
     */
    private const val PANEL_HEIGHT_RATIO = 0.5f
    /**
     * Margin in dp around a glass region that still counts as a tolerant hit; at density 3 this is
     * 72 px on each side.
     */
    private const val PICK_TOLERANCE_DIP = 24f
    // 容错命中：面积超过屏幕 40% 的区域视为外壳，不作容差候选。
    private const val GIANT_REGION_SCREEN_FRACTION = 0.4f
    /**
     * Caps for the UI tree dump: total nodes across all windows, nesting depth, and the title
     * length before truncate adds an ellipsis.
     */
    private const val TREE_MAX_NODES = 800
    private const val TREE_MAX_DEPTH = 8
    private const val TITLE_CAP = 40

    private const val TAG = "LiquidGlass"
    /**
     * Process labels compared against processLabel; the launcher label switches window type,
     * default ball position and ball text, and only the systemui label enables bridge lines in
     * glass reports.
     */
    private const val PROC_SYSTEMUI = "systemui"
    private const val PROC_LAUNCHER = "launcher"

    private const val COLOR_GLASS_BOX = 0xFF00E5FF.toInt() // 玻璃 box：天蓝
    private const val COLOR_CONTROL_BOX = 0xFFFF9100.toInt() // 控件 box：橙黄
    private const val COLOR_BRIDGE_BOX = 0xFFFF4081.toInt() // 粘连桥 box：洋红虚线

    /**
     * Written by ensureStarted and detach and read by the tick; volatile so a detach from another
     * thread is seen by the next tick run.
     */
    @Volatile
    private var running = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Cached by the first successful resolveWindowManager; removeViewSafe and moveBall do nothing
     * until it is set.
     */
    private var windowManager: WindowManager? = null
    /**
     * Display metrics reread on every tick and used for dp conversion, ball clamping, panel height
     * and the giant-region threshold.
     */
    private var density = 1f
    private var screenW = 0
    private var screenH = 0
    private var processLabel = PROC_SYSTEMUI

    private var ballView: BallView? = null
    private var ballParams: WindowManager.LayoutParams? = null
    /**
     * Ball position in screen pixels; teardownAll does not reset it, so the ball comes back where
     * it was left.
     */
    private var ballX = 0f
    private var ballY = 0f

    /**
     * Overlay views stay non-null once created and are attached only while syncWindows wants them;
     * outputText, glassListText and treeText live inside panelScroll.
     */
    private var pickView: PickView? = null
    private var frameView: FrameView? = null
    private var panelScroll: ScrollView? = null
    private var outputText: TextView? = null
    private var glassListText: TextView? = null
    private var treeText: TextView? = null

    /**
     * Mode flags that drive syncWindows: pendingPick adds the pick window and panelExpanded adds
     * the panel; none of the handlers below leaves both set to true.
     */
    private var pendingPick = false
    private var panelExpanded = false
    // 最近一次拾取结果；有框时由 FrameView 在屏上描出玻璃 / 控件 / 桥的边界。
    private var captureResult: CaptureResult? = null
    /**
     * Ball position at ACTION_DOWN; drag deltas are added to this base rather than to the live
     * position, so the ball follows the finger without building up error.
     */
    private var dragBaseX = 0f
    private var dragBaseY = 0f

    /**
     * Supplied by ensureStarted and called on every tick; a null context or a false enabled flag
     * stops that tick from building windows.
     */
    private var contextProvider: (() -> Context?)? = null
    private var snapshotProvider: (() -> List<DebugElement>?)? = null
    private var enabledProvider: (() -> Boolean)? = null

    // 当前复制目标：每次抓取后替换。
    private var outputContent: String = ""

    /**
     * A lastGlassListAt of 0 lets the next refresh run at once, and Int.MIN_VALUE marks that no
     * list hash has been shown yet.
     */
    private var lastGlassListAt: Long = 0L
    private var lastGlassHash: Int = Int.MIN_VALUE
    // 玻璃清单最多每秒重建一次，内容未变时跳过。
    private const val GLASS_LIST_INTERVAL_MS = 1_000L

    /**
     * Default ball y in the launcher process, applied only while ballY is still at its initial 0.
     */
    private const val LAUNCHER_BALL_OFFSET_Y_PX: Float = 100f
    /**
     * An element not seen for longer than this is tagged stale in the glass list.
     */
    private const val STALE_MS: Long = 3_000L
    private const val TICK_FAST_MS = 33L
    /**
     * Maximum number of class names viewChain collects, counting the hit view itself.
     */
    private const val PARENT_CHAIN_CAP = 12

    /**
     * Stores the providers and starts the tick loop; while running, later calls return at once, so
     * the providers from the first call stay in effect until detach.
     */
    fun ensureStarted(
        contextProvider: () -> Context?,
        snapshotProvider: () -> List<DebugElement>?,
        enabledProvider: () -> Boolean,
        processLabel: String = PROC_SYSTEMUI,
    ) {
        if (running) return
        this.contextProvider = contextProvider
        this.snapshotProvider = snapshotProvider
        this.enabledProvider = enabledProvider
        this.processLabel = processLabel
        // launcher 进程的球默认下移。
        if (processLabel == PROC_LAUNCHER && ballY == 0f) ballY = LAUNCHER_BALL_OFFSET_Y_PX
        running = true
        // Posting instead of running inline means this can be called from any thread; the first
        // tick then builds the windows on the main thread.
        mainHandler.post(tick)
    }

    fun detach() {
        running = false
        // Drops every callback queued on mainHandler, including the next tick, before teardown is
        // scheduled.
        mainHandler.removeCallbacksAndMessages(null)
        val teardown = Runnable { teardownAll() }
        // Windows must be removed on the main thread, so callers on other threads post the
        // teardown after the queue was cleared, leaving it as the only queued task.
        if (Looper.myLooper() === Looper.getMainLooper()) {
            teardown.run()
        } else {
            mainHandler.post(teardown)
        }
    }

    /**
     * Self-rescheduling loop: a tickOnce that throws is logged and the loop goes on; it ends only
     * when running turns false, which is checked both before and after the work.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            try {
                tickOnce()
            } catch (t: Throwable) {
                Lg.w(TAG, "debug overlay tick failed", t)
            }
            if (running) {
                // 待拾取或面板展开时节拍从 66ms 加快到 33ms。
                val delay = if (pendingPick || panelExpanded) TICK_FAST_MS else TICK_MS
                mainHandler.postDelayed(this, delay)
            }
        }
    }

    /**
     * One reconciliation pass; pumpNow runs the same pass right after a user action, so windows
     * change without waiting for the next tick.
     */
    private fun tickOnce() {
        // 调试开关关闭时撤下全部浮窗。
        val enabled = enabledProvider?.invoke() ?: false
        if (!enabled) {
            teardownAll()
            return
        }
        // A missing context or window manager skips this pass without teardown, so the existing
        // windows stay until a later tick succeeds.
        val ctx = contextProvider?.invoke() ?: return
        val wm = resolveWindowManager(ctx) ?: return
        syncWindows(ctx, wm)
        if (panelExpanded) refreshGlassListIfDue()
    }

    private fun pumpNow() {
        try {
            tickOnce()
        } catch (t: Throwable) {
            Lg.w(TAG, "debug overlay pump failed", t)
        }
    }

    /**
     * Resets every mode and cached result and detaches all four windows, then drops the view
     * references so the next enabled tick rebuilds them with a fresh context; the ball position is
     * kept.
     */
    private fun teardownAll() {
        pendingPick = false
        panelExpanded = false
        captureResult = null
        outputContent = ""
        lastGlassHash = Int.MIN_VALUE
        lastGlassListAt = 0L
        // Clearing the throttle map lets the first messages after the overlay is enabled again be
        // logged at once.
        logThrottleMap.clear()
        removeViewSafe(frameView)
        frameView = null
        removeViewSafe(pickView)
        pickView = null
        removeViewSafe(panelScroll)
        panelScroll = null
        outputText = null
        glassListText = null
        treeText = null
        removeViewSafe(ballView)
        ballView = null
        ballParams = null
    }

    /**
     * Caches the window manager from the first context that yields one, but rereads display
     * metrics on every call so clamping and sizing follow screen changes; any exception returns
     * null, and tickOnce then skips the pass.
     */
    private fun resolveWindowManager(ctx: Context): WindowManager? {
        try {
            val wm = windowManager ?: (ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
                ?.also { windowManager = it }
            val metrics = ctx.resources.displayMetrics
            density = metrics.density
            screenW = metrics.widthPixels
            screenH = metrics.heightPixels
            return wm
        } catch (_: Throwable) {
            return null
        }
    }

    private fun windowType(): Int =
        if (processLabel == PROC_LAUNCHER) WINDOW_TYPE_APP else WINDOW_TYPE

    /**
     * Full-screen, non-focusable layout shared by the frame, pick and panel windows; key input
     * stays with the windows underneath, while touches land on these windows unless a caller adds
     * FLAG_NOT_TOUCHABLE.
     */
    private fun baseLayoutParams(): WindowManager.LayoutParams = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        windowType(),
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    )

    /**
     * Builds the wanted and attached window lists in the same fixed order; on any difference it
     * detaches all four and re-adds the wanted ones as frame, pick, panel and then ball, so the
     * ball is always added last. Example: with a capture shown and the panel open, want is [frame,
     * panel, ball]; if only the ball is attached, have is [ball], so everything is removed and all
     * three are added again.
     */
    private fun syncWindows(ctx: Context, wm: WindowManager) {
        val wantFrame = captureResult?.hasBoxes() == true
        val wantPick = pendingPick
        val wantPanel = panelExpanded
        val want = ArrayList<String>(4).apply {
            if (wantFrame) add("frame")
            if (wantPick) add("pick")
            if (wantPanel) add("panel")
            add("ball")
        }
        val have = ArrayList<String>(4).apply {
            if (frameView?.parent != null) add("frame")
            if (pickView?.parent != null) add("pick")
            if (panelScroll?.parent != null) add("panel")
            if (ballView?.parent != null) add("ball")
        }
        // Equal lists mean no change, so an idle tick never touches the window manager.
        if (have == want) return
        removeViewSafe(frameView)
        removeViewSafe(pickView)
        removeViewSafe(panelScroll)
        removeViewSafe(ballView)
        if (wantFrame) attachFrame(ctx, wm)
        if (wantPick) attachPick(ctx, wm)
        if (wantPanel) attachPanel(ctx, wm)
        attachBall(ctx, wm)
    }

    /**
     * Reuses or creates the frame view, points it at the current capture, and adds it as a
     * touch-transparent full-screen window so taps reach the windows behind the outlines. On
     * failure the reference is dropped so a later sync builds a new view.
     */
    private fun attachFrame(ctx: Context, wm: WindowManager) {
        try {
            val view = frameView ?: FrameView(ctx).also { frameView = it }
            view.result = captureResult
            if (view.parent == null) {
                val params = baseLayoutParams().apply {
                    flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                }
                wm.addView(view, params)
            }
        } catch (t: Throwable) {
            logThrottled(
                "attach-frame-fail",
                "debug overlay attach frame failed ${t.javaClass.simpleName}",
                warn = true,
            )
            frameView = null
        }
    }

    /**
     * The pick window covers the screen and takes its touches; the handler forwards raw screen
     * coordinates to handlePickTouch. If adding the window fails, pick mode is cancelled and the
     * ball loses its pending look, so syncWindows stops asking for this window.
     */
    private fun attachPick(ctx: Context, wm: WindowManager) {
        try {
            val view = pickView ?: PickView(ctx).also { v ->
                v.onTouch = { x, y -> handlePickTouch(x, y) }
                pickView = v
            }
            if (view.parent != null) return
            wm.addView(view, baseLayoutParams())
        } catch (t: Throwable) {
            Lg.w(TAG, "debug overlay attach pick failed", t)
            pickView = null
            pendingPick = false
            ballView?.pending = false
        }
    }

    /**
     * Builds the panel once and attaches it as a bottom-anchored window half the screen tall;
     * coerceAtLeast(1) keeps the height positive while screen metrics are still 0. A failure is
     * only logged, so every later tick tries again, with at most one log line per two seconds.
     */
    private fun attachPanel(ctx: Context, wm: WindowManager) {
        try {
            if (panelScroll == null) buildPanel(ctx)
            val scroll = panelScroll ?: return
            if (scroll.parent != null) return
            val params = baseLayoutParams().apply {
                height = (screenH * PANEL_HEIGHT_RATIO).toInt().coerceAtLeast(1)
                gravity = Gravity.BOTTOM
            }
            wm.addView(scroll, params)
        } catch (t: Throwable) {
            logThrottled(
                "attach-panel-fail",
                "debug overlay attach panel failed ${t.javaClass.simpleName}",
                warn = true,
            )
        }
    }

    /**
     * Creates the ball once with a label that depends on the process, wires a tap to togglePanel
     * and a drag to moveBall, and attaches it as a small window measured from the top-left corner.
     */
    private fun attachBall(ctx: Context, wm: WindowManager) {
        try {
            val view = ballView ?: BallView(ctx, if (processLabel == PROC_LAUNCHER) "调L" else "调S").also { v ->
                v.onTap = { togglePanel() }
                v.onDragStart = { dragBaseX = ballX; dragBaseY = ballY }
                v.onDragMove = { dx, dy -> moveBall(dragBaseX + dx, dragBaseY + dy) }
                ballView = v
            }
            if (view.parent != null) return
            // Example: at density 3 the ball is 144 px; on a 1080 × 2400 screen x is clamped to
            // 0..936 and y to 0..2256.
            val sizePx = (BALL_SIZE_DIP * density).roundToInt()
            // The layout params are kept between attaches, so the position survives the
            // remove-and-add cycle in syncWindows.
            val params = ballParams ?: WindowManager.LayoutParams(
                sizePx,
                sizePx,
                windowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.START
            }
            ballParams = params
            val maxX = (screenW - sizePx).coerceAtLeast(0).toFloat()
            val maxY = (screenH - sizePx).coerceAtLeast(0).toFloat()
            // Clamping again here covers a screen size change since the last drag.
            params.x = ballX.roundToInt().coerceIn(0, maxX.roundToInt())
            params.y = ballY.roundToInt().coerceIn(0, maxY.roundToInt())
            wm.addView(view, params)
        } catch (t: Throwable) {
            logThrottled(
                "attach-ball-fail",
                "debug overlay attach ball failed ${t.javaClass.simpleName}",
                warn = true,
            )
            ballView = null
            ballParams = null
        }
    }

    /**
     * Clamps the requested position so the whole ball stays on screen, stores it in ballX/ballY
     * and pushes it to the live window. Example: a 144 px ball dragged from (900, 500) by (+300,
     * -600) on a 1080 px wide screen ends at x 936 and y 0. An update failure is ignored, and the
     * stored position still applies at the next attach.
     */
    private fun moveBall(x: Float, y: Float) {
        val wm = windowManager ?: return
        val view = ballView ?: return
        val params = ballParams ?: return
        val maxX = (screenW - params.width).coerceAtLeast(0).toFloat()
        val maxY = (screenH - params.height).coerceAtLeast(0).toFloat()
        ballX = x.coerceIn(0f, maxX)
        ballY = y.coerceIn(0f, maxY)
        params.x = ballX.roundToInt()
        params.y = ballY.roundToInt()
        try {
            wm.updateViewLayout(view, params)
        } catch (_: Throwable) {
        }
    }

    /**
     * Only attached views are removed; if removeView throws, removeViewImmediate is tried, and a
     * second failure is ignored so teardown still goes on to the other windows.
     */
    private fun removeViewSafe(v: View?) {
        val wm = windowManager ?: return
        if (v == null || v.parent == null) return
        try {
            wm.removeView(v)
        } catch (_: Throwable) {
            try {
                wm.removeViewImmediate(v)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Opening the panel cancels any armed pick and refreshes the tree and output text; closing it
     * only flips the flag, and the frame outline stays because captureResult is kept. pumpNow
     * applies the window change at once.
     */
    private fun togglePanel() {
        panelExpanded = !panelExpanded
        if (panelExpanded) {
            pendingPick = false
            ballView?.pending = false
            openPanelExtras()
        }
        pumpNow()
    }

    /**
     * Zeroing lastGlassListAt makes the next refreshGlassListIfDue run at once; that refresh still
     * skips the text update when the snapshot hash is unchanged.
     */
    private fun openPanelExtras() {
        treeText?.text = buildTreeText()
        outputText?.text = outputContent
        lastGlassListAt = 0L
        panelScroll?.scrollTo(0, 0)
    }

    /**
     * Closes the panel and arms pick mode; the ball switches to its pending colors, and the sync
     * adds the full-screen pick window that catches the next tap.
     */
    private fun onPickButton() {
        panelExpanded = false
        pendingPick = true
        ballView?.pending = true
        logThrottled("pick-arm", "debug overlay: pick armed, tap a control")
        pumpNow()
    }

    private fun onCopyButton() {
        // 复制前先取消未完成的拾取。
        if (pendingPick) {
            pendingPick = false
            ballView?.pending = false
            pumpNow()
        }
        // Copies the text of the latest capture; an empty string means no capture since the last
        // teardown, so nothing is copied.
        val content = outputContent
        if (content.isEmpty()) {
            logThrottled("copy-empty", "debug overlay: copy skipped, output empty")
            return
        }
        val ctx = contextProvider?.invoke() ?: return
        try {
            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
            clipboard.setPrimaryClip(ClipData.newPlainText("lg-debug-output", content))
            logThrottled("copy", "debug overlay: output copied to clipboard")
        } catch (t: Throwable) {
            Lg.w(TAG, "debug overlay copy failed", t)
        }
    }

    /**
     * Ends pick mode, resolves the tap, and publishes the result to the copy buffer, the panel
     * text and the frame outline. It then reopens the panel, and pumpNow replaces the pick window
     * with the frame and panel at once.
     */
    private fun handlePickTouch(x: Float, y: Float) {
        pendingPick = false
        ballView?.pending = false
        val result = captureAt(x, y)
        captureResult = result
        outputContent = result.text
        outputText?.text = result.text
        frameView?.result = result
        panelExpanded = true
        openPanelExtras()
        pumpNow()
    }

    // 拾取命中：先取区域严格包含触点的候选，没有则取容差范围内的非巨型候选；
    // 择优顺序为窗口层级 > View 深度 > 距区域中心 > 面积。无候选时走 View 树兜底。
    private fun captureAt(x: Float, y: Float): CaptureResult {
        val snap = snapshotProvider?.invoke().orEmpty()
        val tolPx = PICK_TOLERANCE_DIP * density
        // Example: on a 1080 × 2400 screen giantArea is 1,036,800 px², so a 1080 × 1000 region is
        // left out of tolerant matching but can still be a strict hit.
        val giantArea = screenW.toFloat() * screenH.toFloat() * GIANT_REGION_SCREEN_FRACTION
        val strictHits = ArrayList<DebugElement>(2)
        val tolerantHits = ArrayList<DebugElement>(2)
        for (e in snap) {
            // Elements whose host view has been collected are skipped both here and during
            // ranking.
            if (e.hostViewRef?.get() == null) continue
            val region = e.region
            when {
                // The strict test includes all four edges, and the when stops at the first match,
                // so a giant region that contains the point still counts as strict.
                x in region.left..region.right && y in region.top..region.bottom -> strictHits.add(e)
                region.width() * region.height() > giantArea -> {} // 巨型外壳不参与容差命中
                x in (region.left - tolPx)..(region.right + tolPx) &&
                    y in (region.top - tolPx)..(region.bottom + tolPx) -> tolerantHits.add(e)
            }
        }
        // Tolerant hits are used only when no region contains the point exactly.
        val candidates = if (strictHits.isNotEmpty()) strictHits else tolerantHits
        var winner: DebugElement? = null
        val byStrict = strictHits.isNotEmpty()
        if (candidates.isNotEmpty()) {
            var bestZ = Int.MIN_VALUE
            var bestDepth = -1
            var bestScore = Float.MAX_VALUE // 距区域中心的距离平方，小者优先
            var bestArea = Float.MAX_VALUE
            // Built once per capture so every candidate is ranked against the same window order.
            val windowZ = buildWindowZIndexMap()
            for (e in candidates) {
                val region = e.region
                val host = e.hostViewRef?.get() ?: continue
                // A host window missing from the map, or a failed lookup, ranks as -1, below every
                // window found by reflection.
                val zIndex = try {
                    windowZ[host.rootView] ?: -1
                } catch (_: Throwable) {
                    -1
                }
                val depth = viewDepthOf(host)
                val area = region.width() * region.height()
                val distX = (region.left + region.right) * 0.5f - x
                val distY = (region.top + region.bottom) * 0.5f - y
                val dist2 = distX * distX + distY * distY
                // Compares in order: a higher window index wins outright, then a deeper view, then
                // a nearer center, then a smaller area; exact ties keep the earlier candidate.
                // Example: two hits in the same window at depths 5 and 7 give the win to depth 7,
                // even if its center is farther away.
                if (zIndex > bestZ ||
                    (zIndex == bestZ && depth > bestDepth) ||
                    (zIndex == bestZ && depth == bestDepth && dist2 < bestScore) ||
                    (zIndex == bestZ && depth == bestDepth && dist2 == bestScore && area < bestArea)
                ) {
                    winner = e
                    bestZ = zIndex
                    bestDepth = depth
                    bestScore = dist2
                    bestArea = area
                }
            }
        }
        val chosen = winner
        val via = if (byStrict) "strict" else if (chosen != null) "tolerant" else "-"
        val hostName = chosen?.hostViewName ?: "none"
        logThrottled(
            "capture-at",
            "debug overlay: capture pool=${candidates.size} strict=${strictHits.size} " +
                "tolerant=${tolerantHits.size} winner=$hostName via=$via",
        )
        return if (chosen != null) {
            // The report prints via=registry for both strict and tolerant winners; that difference
            // only reaches the throttled log line.
            buildGlassResult(chosen, via = "registry")
        } else {
            buildFallbackResult(x, y)
        }
    }

    // 窗口层级表：WindowManagerGlobal.mViews 中下标越大的窗口越靠上。反射失败返回空表。
    private fun buildWindowZIndexMap(): Map<View, Int> {
        try {
            val wmgClass = Class.forName("android.view.WindowManagerGlobal")
            val instance = wmgClass.getMethod("getInstance").invoke(null)
            val views = wmgClass.getDeclaredField("mViews").apply { isAccessible = true }
                .get(instance) as? ArrayList<*> ?: return emptyMap()
            val snapshot = views.toList() // 拷贝一份再遍历
            val map = HashMap<View, Int>(snapshot.size)
            // Keyed by root view object, which is what captureAt looks up through host.rootView.
            for ((i, v) in snapshot.withIndex()) {
                (v as View?)?.let { map[it] = i }
            }
            return map
        } catch (_: Throwable) {
            return emptyMap()
        }
    }

    // View 在所在窗口树中的深度（最多数 64 层）。
    private fun viewDepthOf(v: View): Int {
        var depth = 0
        var parent: ViewParent? = v.parent
        // The walk stops at the first parent that is not a View, so a window's decor view has
        // depth 0 and its direct child has depth 1.
        while (parent is View && depth < 64) {
            depth++
            parent = parent.parent
        }
        return depth
    }

    // 兜底：在各窗口 View 树中找触点处最深的可见 View，取面积最小者。
    private fun buildFallbackResult(x: Float, y: Float): CaptureResult {
        // A reflection failure while listing windows returns a text-only result naming the
        // exception; with no boxes, syncWindows shows no frame window.
        val wins = runCatching { enumerateWindows() }.getOrElse { t ->
            return CaptureResult(
                "[进程] $processLabel\n" +
                    "[命中] 未命中任何控件（hitTest 失败：窗口枚举 ${t.javaClass.simpleName}: ${t.message}）",
                null,
                null,
            )
        }
        var best: View? = null
        var bestArea = Int.MAX_VALUE
        // Each window gives its deepest visible hit, and the smallest positive area across windows
        // wins. Example: hits of 1080×200 and 300×120 give 216000 and 36000, so the 300×120 view
        // is chosen; ties keep the earlier window.
        for (win in wins) {
            val hit = findDeepestAt(win.decor, x, y) ?: continue
            val area = hit.width * hit.height
            // 零面积控件不参与比较。
            if (area in 1 until bestArea) {
                bestArea = area
                best = hit
            }
        }
        val v = best ?: return CaptureResult(
            "[进程] $processLabel\n" +
                "[命中] 未命中任何控件（hitTest 无可见控件命中）",
            null,
            null,
        )
        return buildViewResult(v)
    }

    /**
     * Formats a multi-line report for a registry hit: process, hit view, window, class chain from
     * GlassRegistry and background, then glass-only lines for the glass and control boxes, preset
     * status, source tag, render leg and corner override. In the systemui process it adds every
     * bridge pair this element belongs to. The boxes collected here are what FrameView draws.
     */
    private fun buildGlassResult(e: DebugElement, via: String): CaptureResult {
        val sb = StringBuilder()
        sb.append("[进程] ").append(processLabel).append('\n')
        val view = e.hostViewRef?.get()
        // If getLocationOnScreen throws, loc stays 0,0, and both the bounds text and controlBox
        // start at the origin.
        val loc = IntArray(2)
        if (view != null) {
            try {
                view.getLocationOnScreen(loc)
            } catch (_: Throwable) {
            }
        }
        sb.append("[命中] ").append(view?.javaClass?.name ?: e.hostViewName)
        if (view != null) {
            sb.append("  id=").append(idNameOf(view))
            sb.append("  bounds=").append(loc[0]).append(',').append(loc[1])
                .append(' ').append(view.width).append('×').append(view.height)
            sb.append("  attach=").append(view.isAttachedToWindow)
        } else {
            sb.append("（宿主 View 已回收）")
        }
        sb.append("  via=").append(via).append('\n')
        appendWindowLine(sb, view)
        val chain = GlassRegistry.classChainOf(e.id)
        sb.append("[父链] ").append(chain.ifEmpty { listOf("—") }.joinToString(" → ")).append('\n')
        sb.append("[背景] ").append(view?.background?.javaClass?.name ?: "null").append('\n')
        sb.append("—— 以下仅玻璃元素 ——\n")
        val r = e.region
        sb.append("[玻璃] glassBox=")
            .append(boxStr(r.left.toInt(), r.top.toInt(), r.width().toInt(), r.height().toInt()))
        if (view != null) sb.append(" controlBox=").append(boxStr(loc[0], loc[1], view.width, view.height))
        sb.append('\n')
        val stat = GlassRegistry.statusOf(e.id)
        // Without a status record, GlassRegistry supplies one lookup line in place of the card,
        // hit, presets and key fields.
        if (stat == null) {
            sb.append("[预设] ").append(GlassRegistry.lookupLineOf(e.id)).append('\n')
        } else {
            sb.append("[预设] card=").append(stat.cardClass ?: "null")
                .append(" hit=").append(stat.status)
                .append(" presets=").append(stat.presetCount)
                .append(" key=").append(stat.hitKey ?: "null")
                .append('\n')
        }
        sb.append("[链路] 挂点=").append(e.sourceTag.ifEmpty { "?" })
            .append(" 渲染腿=").append(e.renderLeg ?: "（尚未渲染）")
            .append(" 圆角覆盖=").append(GlassRegistry.cornerOverrideFor(e.id) ?: "null")
            .append('\n')
        val bridgeBoxes = ArrayList<RectF>()
        if (processLabel != PROC_SYSTEMUI) {
            sb.append("[黏连] 本进程无桥数据").append('\n')
        } else {
            // Only pairs in which this element is either side are listed; otherId and otherName
            // take whichever side is not this element.
            val pairs = BlurDrawHook.debugBridgePairs().filter { it.aId == e.id || it.bId == e.id }
            if (pairs.isEmpty()) {
                sb.append("[黏连] 无").append('\n')
            } else {
                for (p in pairs) {
                    val otherId = if (p.aId == e.id) p.bId else p.aId
                    val otherName = if (p.aId == e.id) p.bName else p.aName
                    sb.append("[黏连] ").append(p.kind).append(" 对方=")
                        .append("#").append(otherId).append(" ").append(otherName)
                        .append(" gap=").append(if (p.gapPx < 0f) "—" else "${p.gapPx.toInt()}px")
                        .append(" mode=").append(p.mode.toInt()).append(" k=").append(p.k)
                        .append(" bridgeBox=").append(boxStr(
                            p.bridgeBox.left.toInt(), p.bridgeBox.top.toInt(),
                            p.bridgeBox.width().toInt(), p.bridgeBox.height().toInt()))
                        .append('\n')
                    // Held as its own RectF copy, so the outline does not share the rectangle
                    // object stored in the pair.
                    bridgeBoxes.add(RectF(p.bridgeBox))
                }
            }
        }
        // The host view's screen rectangle, built from loc plus its size; null when the host has
        // been collected.
        val controlBox = view?.let {
            RectF(
                loc[0].toFloat(),
                loc[1].toFloat(),
                (loc[0] + it.width).toFloat(),
                (loc[1] + it.height).toFloat(),
            )
        }
        return CaptureResult(
            text = sb.toString(),
            glassBox = RectF(r),
            controlBox = controlBox,
            bridgeBoxes = bridgeBoxes,
        )
    }

    /**
     * Report for a fallback hit from the view tree: the same header lines as the glass report, but
     * the parent chain is walked from the view itself, and only a control box is given to the
     * frame.
     */
    private fun buildViewResult(v: View): CaptureResult {
        val loc = IntArray(2)
        try {
            v.getLocationOnScreen(loc)
        } catch (_: Throwable) {
        }
        val sb = StringBuilder()
        sb.append("[进程] ").append(processLabel).append('\n')
        sb.append("[命中] ").append(v.javaClass.name)
        sb.append("  id=").append(idNameOf(v))
        sb.append("  bounds=").append(loc[0]).append(',').append(loc[1])
            .append(' ').append(v.width).append('×').append(v.height)
        sb.append("  attach=").append(v.isAttachedToWindow)
        sb.append("  via=viewtree").append('\n')
        appendWindowLine(sb, v)
        sb.append("[父链] ").append(viewChain(v)).append('\n')
        sb.append("[背景] ").append(v.background?.javaClass?.name ?: "null").append('\n')
        val controlBox = RectF(
            loc[0].toFloat(),
            loc[1].toFloat(),
            (loc[0] + v.width).toFloat(),
            (loc[1] + v.height).toFloat(),
        )
        return CaptureResult(text = sb.toString(), glassBox = null, controlBox = controlBox)
    }

    /**
     * Window line from the view's root; type and title come from reflection and print as -1 and a
     * dash when missing, with the title cut to TITLE_CAP characters.
     */
    private fun appendWindowLine(sb: StringBuilder, v: View?) {
        val root = v?.rootView ?: return
        sb.append("[窗口] root=").append(root.javaClass.name)
            .append(" type=").append(reflectWindowType(root))
            .append(" title=").append(truncate(reflectWindowTitle(root)?.toString() ?: "—", TITLE_CAP))
            .append('\n')
    }

    /**
     * Simple class names from the view upward, stopping at PARENT_CHAIN_CAP entries or at the
     * first parent that is not a View.
     */
    private fun viewChain(v: View?): String {
        val parts = ArrayList<String>(8)
        var cur: View? = v
        var depth = 0
        while (cur != null && depth < PARENT_CHAIN_CAP) {
            parts.add(cur.javaClass.name.substringAfterLast('.'))
            cur = cur.parent as? View
            depth++
        }
        return parts.joinToString(" → ")
    }

    private fun boxStr(l: Int, t: Int, w: Int, h: Int): String = "$l,$t ${w}×$h"

    /**
     * Example: a 50-character title with cap 40 becomes its first 40 characters followed by an
     * ellipsis.
     */
    private fun truncate(s: String, cap: Int): String = if (s.length <= cap) s else s.substring(0, cap) + "…"

    /**
     * Uses the resource entry name when it resolves, otherwise the id in hex, so id 0x1234 prints
     * as #1234; a view without an id prints #-.
     */
    private fun idNameOf(v: View): String {
        if (v.id == View.NO_ID) return "#-"
        return try {
            "#" + v.resources.getResourceEntryName(v.id)
        } catch (_: Throwable) {
            "#" + Integer.toHexString(v.id)
        }
    }

    /**
     * Builds the panel once: an action row for pick and copy, the capture output, the glass list,
     * and a tree section with its own refresh button, stacked vertically inside a ScrollView so
     * the fixed-height window can scroll. The three text views go into fields that the tick and
     * the handlers write to.
     */
    private fun buildPanel(ctx: Context) {
        val padPx = (12 * density).toInt()

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xDD101418.toInt())
            setPadding(padPx, padPx, padPx, padPx)
        }

        val actions = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        actions.addView(makeButton(ctx, "抓取屏幕控件") { onPickButton() })
        actions.addView(makeButton(ctx, "复制输出") { onCopyButton() })
        root.addView(actions)

        root.addView(makeTextView(ctx, 11f).also { outputText = it })

        root.addView(makeSectionLabel(ctx, "当前页面玻璃绘制清单"))
        root.addView(makeTextView(ctx, 10f).also { glassListText = it })

        val treeHeader = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        treeHeader.addView(makeSectionLabel(ctx, "整页 UI 树"))
        treeHeader.addView(makeButton(ctx, "刷新树") {
            treeText?.text = buildTreeText()
        })
        root.addView(treeHeader)
        root.addView(makeTextView(ctx, 10f).also { treeText = it })

        panelScroll = ScrollView(ctx).apply {
            // Fill-viewport stretches the content to at least the window height, so the background
            // fills the panel even when the text is short.
            isFillViewport = true
            addView(
                root,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    }

    /**
     * Clickable text that uses the theme's selectableItemBackground when the context resolves one;
     * the attribute array is recycled right after the read.
     */
    private fun makeButton(ctx: Context, label: String, onClick: () -> Unit): TextView {
        return TextView(ctx).apply {
            text = label
            setTextColor(0xFF69F0AE.toInt())
            textSize = 13f
            val pad = (10 * density).toInt()
            setPadding(pad, pad / 2, pad, pad / 2)
            val ta = ctx.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
            val resId = ta.getResourceId(0, 0)
            ta.recycle()
            if (resId != 0) setBackgroundResource(resId)
            setOnClickListener { onClick() }
        }
    }

    private fun makeSectionLabel(ctx: Context, label: String): TextView {
        return TextView(ctx).apply {
            text = label
            setTextColor(0xFFB0BEC5.toInt())
            textSize = 12f
            val topPad = (6 * density).toInt()
            setPadding(0, topPad, 0, topPad / 2)
        }
    }

    private fun makeTextView(ctx: Context, sizeSp: Float): TextView {
        return TextView(ctx).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(0xFFE0E0E0.toInt())
            textSize = sizeSp
            val pad = (4 * density).toInt()
            setPadding(0, pad, 0, pad)
        }
    }

    /**
     * Last log time per key for logThrottled; the whole map is cleared once it grows past 64 keys.
     */
    private val logThrottleMap = HashMap<String, Long>()

    /**
     * Has two gates: it reads the snapshot at most once per GLASS_LIST_INTERVAL_MS, and it writes
     * the text only when the content hash changed. Example: at the 33 ms fast tick about 30 passes
     * run each second, but only one of them reads the snapshot.
     */
    private fun refreshGlassListIfDue() {
        val now = SystemClock.uptimeMillis()
        if (now - lastGlassListAt < GLASS_LIST_INTERVAL_MS) return
        lastGlassListAt = now
        val snap = snapshotProvider?.invoke().orEmpty()
        val hash = contentHash(snap)
        if (hash == lastGlassHash) return
        lastGlassHash = hash
        glassListText?.text = assembleGlassList(snap)
    }

    /**
     * One line per element: simple class name from the registry or the host name, region, source
     * tag, card and hit key simple names, and a stale marker.
     */
    private fun assembleGlassList(snap: List<DebugElement>): String {
        if (snap.isEmpty()) return "当前页面无玻璃绘制"
        val now = SystemClock.uptimeMillis()
        val sb = StringBuilder()
        for (e in snap) {
            val cls = GlassRegistry.classOf(e.id) ?: e.hostViewName
            val s = GlassRegistry.statusOf(e.id)
            sb.append(cls.substringAfterLast('.')).append(' ')
                .append(e.region.left.toInt()).append(',').append(e.region.top.toInt())
                .append(' ').append(e.region.width().toInt()).append('×').append(e.region.height().toInt())
                .append(" [").append(e.sourceTag.ifEmpty { "?" }).append("]")
                .append(" card=").append(s?.cardClass?.substringAfterLast('.') ?: "null")
                .append(" hit=").append(s?.hitKey?.substringAfterLast('.') ?: "null")
            // Example: an element last seen 3,500 ms ago is marked stale, and one seen 2,900 ms
            // ago is not.
            if (now - e.lastSeenMs > STALE_MS) sb.append(" stale")
            sb.append('\n')
        }
        return sb.toString()
    }

    /**
     * Rolling hash with multiplier 31, seeded with the list size, over id, integer region edges,
     * source tag and render leg; changes to other fields, or moves under one pixel, leave the hash
     * and the shown list unchanged.
     */
    private fun contentHash(snap: List<DebugElement>): Int {
        var h = snap.size
        for (e in snap) {
            h = 31 * h + e.id
            h = 31 * h + e.region.left.toInt()
            h = 31 * h + e.region.top.toInt()
            h = 31 * h + e.region.right.toInt()
            h = 31 * h + e.region.bottom.toInt()
            h = 31 * h + e.sourceTag.hashCode()
            h = 31 * h + (e.renderLeg?.hashCode() ?: 0)
        }
        return h
    }

    /**
     * Dumps each window that is not the overlay's own with a header line, then its decor's
     * children from depth 1, sharing one node counter across windows so the whole dump stops at
     * TREE_MAX_NODES; any exception becomes a one-line error text.
     */
    private fun buildTreeText(): String {
        return try {
            val wins = enumerateWindows()
            if (wins.isEmpty()) return "（未枚举到窗口）"
            val sb = StringBuilder()
            // A single-element array lets the recursion in appendTreeNode update the shared count.
            val count = IntArray(1)
            for ((i, win) in wins.withIndex()) {
                sb.append("[窗口").append(i + 1).append("] type=").append(win.type)
                    .append(" title=").append(truncate(win.title ?: "—", TITLE_CAP))
                    .append(" root=").append(win.decor.javaClass.name.substringAfterLast('.'))
                    .append('\n')
                if (count[0] >= TREE_MAX_NODES) {
                    sb.append("…(truncated)\n")
                    break
                }
                val decor = win.decor
                if (decor is ViewGroup) {
                    val n = decor.childCount
                    for (childIndex in 0 until n) {
                        if (count[0] >= TREE_MAX_NODES) {
                            sb.append("…(truncated)\n")
                            break
                        }
                        appendTreeNode(sb, decor.getChildAt(childIndex), 1, count)
                    }
                }
            }
            sb.toString()
        } catch (t: Throwable) {
            "UI 树读取失败：${t.javaClass.simpleName}: ${t.message}"
        }
    }

    /**
     * Depth-first, each node printed before its children: indent, class, id label, screen position
     * and size, and a marker when not visible. Children of GONE groups are skipped, but INVISIBLE
     * groups are still walked. Example: a node at depth 8 prints itself, and if it has children it
     * prints a truncation marker in their place.
     */
    private fun appendTreeNode(sb: StringBuilder, v: View, depth: Int, count: IntArray) {
        if (count[0] >= TREE_MAX_NODES || depth > TREE_MAX_DEPTH) return
        count[0]++
        val indent = "  ".repeat(depth)
        sb.append(indent).append(shortName(v))
            .append(' ').append(treeIdLabel(v)).append(' ')
        val loc = IntArray(2)
        try {
            v.getLocationOnScreen(loc)
        } catch (_: Throwable) {
        }
        sb.append(loc[0]).append(',').append(loc[1])
            .append(' ').append(v.width).append('×').append(v.height)
        if (v.visibility != View.VISIBLE) sb.append(" [不可见]")
        sb.append('\n')
        if (v is ViewGroup && v.childCount > 0 && v.visibility != View.GONE) {
            val n = v.childCount
            for (i in 0 until n) {
                if (count[0] >= TREE_MAX_NODES || depth + 1 > TREE_MAX_DEPTH) {
                    sb.append(indent).append("  …(truncated)\n")
                    return
                }
                appendTreeNode(sb, v.getChildAt(i), depth + 1, count)
            }
        }
    }

    private fun shortName(v: View): String {
        val simple = v.javaClass.simpleName
        return if (simple.isNotEmpty()) simple else v.javaClass.name.substringAfterLast('.')
    }

    /**
     * Appends the identity hash after @, so views that share an id, or have none, can still be
     * told apart in the dump.
     */
    private fun treeIdLabel(v: View): String {
        val res = if (v.id == View.NO_ID) {
            "-"
        } else {
            try {
                v.resources.getResourceEntryName(v.id)
            } catch (_: Throwable) {
                Integer.toHexString(v.id)
            }
        }
        return "#$res@${Integer.toHexString(System.identityHashCode(v))}"
    }

    // 按下标配对 mViews 与 mParams，跳过本浮层自己的窗口。
    @Suppress("UNCHECKED_CAST")
    private fun enumerateWindows(): List<WindowEntry> {
        val wmgClass = Class.forName("android.view.WindowManagerGlobal")
        val instance = wmgClass.getMethod("getInstance").invoke(null)
        // Unlike buildWindowZIndexMap, reflection failures here reach the caller; only a missing
        // mParams is tolerated, and it costs the per-window params.
        val views = wmgClass.getDeclaredField("mViews").apply { isAccessible = true }
            .get(instance) as? ArrayList<*> ?: return emptyList()
        val params = try {
            wmgClass.getDeclaredField("mParams").apply { isAccessible = true }
                .get(instance) as? ArrayList<WindowManager.LayoutParams>
        } catch (_: Throwable) {
            null
        }
        val snapshot = views.toList() // 拷贝一份再遍历
        val out = ArrayList<WindowEntry>(snapshot.size)
        for ((i, obj) in snapshot.withIndex()) {
            val decor = obj as View? ?: continue
            if (isOwnWindow(decor)) continue
            val lp = params?.getOrNull(i)
            // With no params entry at this index, the type is read through the root's view root by
            // reflection and the title stays null.
            val type = lp?.type ?: reflectWindowType(decor)
            val title = lp?.title?.toString()
            out.add(WindowEntry(decor, type, title))
        }
        return out
    }

    /**
     * Compares object identity with the overlay's four root views, so the dumps and the fallback
     * hit test never include the overlay itself.
     */
    private fun isOwnWindow(decor: View): Boolean =
        decor === ballView || decor === pickView || decor === panelScroll || decor === frameView

    /**
     * Recursive hit test in screen coordinates: a view that is not visible, or whose bounds miss
     * the point, ends that branch. Children are tried from the last index to the first and the
     * first hit is returned; otherwise the view itself is the hit.
     */
    private fun findDeepestAt(v: View, sx: Float, sy: Float): View? {
        if (v.visibility != View.VISIBLE) return null
        val loc = IntArray(2)
        try {
            v.getLocationOnScreen(loc)
        } catch (_: Throwable) {
            return null
        }
        val l = loc[0].toFloat()
        val t = loc[1].toFloat()
        val r = l + v.width
        val b = t + v.height
        // Right and bottom edges are excluded, so a 100 px wide view at x 0 covers x from 0 up to
        // but not including 100.
        if (sx < l || sy < t || sx >= r || sy >= b) return null
        if (v is ViewGroup) {
            for (i in v.childCount - 1 downTo 0) {
                val hit = findDeepestAt(v.getChildAt(i), sx, sy)
                if (hit != null) return hit
            }
        }
        return v
    }

    // View.getViewRootImpl() 为隐藏 API，经反射获取并缓存；失败时返回 -1 / null。
    private var mGetViewRootImpl: Method? = null
    /**
     * Reflection handles cached after the first successful lookup and shared by both window
     * helpers; the cached attribute handles come from the class of the first object seen.
     */
    private var mGetWindowAttributes: Method? = null
    private var mWindowAttrsTypeField: Field? = null
    private var mWindowGetTitleMethod: Method? = null

    /**
     * Follows root view → view root → window attributes → public type field; any missing step or
     * exception gives -1.
     */
    private fun reflectWindowType(rootView: View): Int {
        try {
            val vri = mGetViewRootImpl ?: (View::class.java.getMethod("getViewRootImpl")
                .also { mGetViewRootImpl = it })
            val viewRoot = vri.invoke(rootView) ?: return -1
            val getAttrs = mGetWindowAttributes ?: (viewRoot.javaClass.getMethod("getWindowAttributes")
                .also { mGetWindowAttributes = it })
            val attrs = getAttrs.invoke(viewRoot) ?: return -1
            val typeField = mWindowAttrsTypeField ?: (attrs.javaClass.getField("type")
                .also { mWindowAttrsTypeField = it })
            return (typeField.get(attrs) as? Int) ?: -1
        } catch (_: Throwable) {
            return -1
        }
    }

    /**
     * Same path as reflectWindowType, ending in getTitle; any missing step or exception gives
     * null.
     */
    private fun reflectWindowTitle(rootView: View): CharSequence? {
        try {
            val vri = mGetViewRootImpl ?: (View::class.java.getMethod("getViewRootImpl")
                .also { mGetViewRootImpl = it })
            val viewRoot = vri.invoke(rootView) ?: return null
            val getAttrs = mGetWindowAttributes ?: (viewRoot.javaClass.getMethod("getWindowAttributes")
                .also { mGetWindowAttributes = it })
            val attrs = getAttrs.invoke(viewRoot) ?: return null
            val getTitle = mWindowGetTitleMethod ?: (attrs.javaClass.getMethod("getTitle")
                .also { mWindowGetTitleMethod = it })
            return getTitle.invoke(attrs) as? CharSequence
        } catch (_: Throwable) {
            return null
        }
    }

    /**
     * Drops a message when the same key logged less than LOG_THROTTLE_MS ago. Example: calls with
     * one key at 0 ms, 1,500 ms and 2,100 ms log only the first and the third.
     */
    private fun logThrottled(key: String, msg: String, warn: Boolean = false) {
        val now = SystemClock.uptimeMillis()
        val last = logThrottleMap[key]
        if (last != null && now - last < LOG_THROTTLE_MS) return
        logThrottleMap[key] = now
        if (logThrottleMap.size > 64) logThrottleMap.clear()
        if (warn) {
            Lg.w(TAG, msg)
        } else {
            Lg.i(TAG, msg)
        }
    }

    /**
     * Decor root with its type and title from the WindowManagerGlobal params, or with the
     * reflected type and a null title.
     */
    private class WindowEntry(val decor: View, val type: Int, val title: String?)

    /**
     * Report text plus the screen rectangles that FrameView outlines; syncWindows uses hasBoxes to
     * decide whether the frame window exists at all.
     */
    private class CaptureResult(
        val text: String,
        val glassBox: RectF?,
        val controlBox: RectF?,
        val bridgeBoxes: List<RectF> = emptyList(),
    ) {
        fun hasBoxes(): Boolean = glassBox != null || controlBox != null || bridgeBoxes.isNotEmpty()
    }

    /**
     * Circular button that tells a tap from a drag with an 8 dp slop (24 px at density 3): once
     * movement passes it on either axis, the rest of the gesture is a drag and ACTION_UP no longer
     * counts as a tap.
     */
    private class BallView(ctx: Context, private val label: String) : View(ctx) {
        var onDragStart: (() -> Unit)? = null
        var onDragMove: ((Float, Float) -> Unit)? = null
        var onTap: (() -> Unit)? = null

        /**
         * Redraws only when the value actually changes.
         */
        var pending: Boolean = false
            set(v) {
                if (field == v) return
                field = v
                invalidate()
            }

        private val slopPx: Float = 8f * resources.displayMetrics.density
        private var downRawX = 0f
        private var downRawY = 0f
        private var dragging = false

        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * resources.displayMetrics.density
        }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textSize = 13f * resources.displayMetrics.density
            textAlign = Paint.Align.CENTER
        }

        override fun onDraw(canvas: Canvas) {
            val cx = width / 2f
            val cy = height / 2f
            // Subtracting the full stroke width keeps the whole outline inside the view.
            val radius = (min(width, height) / 2f) - strokePaint.strokeWidth
            fillPaint.color = if (pending) 0xCCFF6D00.toInt() else 0x99000000.toInt()
            strokePaint.color = if (pending) 0xFFFFD54F.toInt() else 0xFF69F0AE.toInt()
            canvas.drawCircle(cx, cy, radius, fillPaint)
            canvas.drawCircle(cx, cy, radius, strokePaint)
            // Centers the text vertically: since ascent is negative, subtracting half of descent
            // plus ascent puts the baseline below the center.
            val ty = cy - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(label, cx, ty, textPaint)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    dragging = false
                    // The base position is captured on every press, so later raw deltas are always
                    // measured from it.
                    onDragStart?.invoke()
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Raw screen coordinates are needed because the window itself moves during a
                    // drag, and view-local coordinates would shift with it.
                    val dx = event.rawX - downRawX
                    val dy = event.rawY - downRawY
                    if (dragging || kotlin.math.abs(dx) > slopPx || kotlin.math.abs(dy) > slopPx) {
                        dragging = true
                        onDragMove?.invoke(dx, dy)
                    }
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    if (!dragging) onTap?.invoke()
                    return true
                }
            }
            return true
        }
    }

    /**
     * Takes every touch but reports only ACTION_DOWN, with raw screen coordinates; handlePickTouch
     * then ends pick mode, and the sync removes this window.
     */
    private class PickView(ctx: Context) : View(ctx) {
        var onTouch: ((Float, Float) -> Unit)? = null

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                onTouch?.invoke(event.rawX, event.rawY)
            }
            return true
        }
    }

    /**
     * Draws the control box, then the glass box, then the dashed bridge boxes as outlines; the
     * identity check in the setter avoids a redraw when the same capture is set again.
     */
    private class FrameView(ctx: Context) : View(ctx) {
        var result: CaptureResult? = null
            set(value) {
                if (field === value) return
                field = value
                invalidate()
            }

        private val glassPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * resources.displayMetrics.density
            color = COLOR_GLASS_BOX
        }
        private val controlPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * resources.displayMetrics.density
            color = COLOR_CONTROL_BOX
        }
        private val bridgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * resources.displayMetrics.density
            color = COLOR_BRIDGE_BOX
            pathEffect = DashPathEffect(floatArrayOf(12f, 8f), 0f)
        }

        override fun onDraw(canvas: Canvas) {
            val r = result ?: return
            r.controlBox?.let { canvas.drawRect(it, controlPaint) }
            r.glassBox?.let { canvas.drawRect(it, glassPaint) }
            for (b in r.bridgeBoxes) canvas.drawRect(b, bridgePaint)
        }
    }
}
