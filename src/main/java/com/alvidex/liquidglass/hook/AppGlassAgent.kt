/*
 * Runs inside a target app process and answers debug broadcasts sent by the module package. It
 * tracks the most recently resumed Activity through hooks on Activity.onResume and onPause.
 * ensureStarted installs those hooks and starts receiver registration, which retries on the main
 * handler until an application context exists. Each request passes a rate limit, then its view
 * work is posted to the main thread against the tracked Activity's decor view or, for the tree
 * tool, every window the process holds. Every request type replies with a result broadcast
 * addressed to the module package, and freeze also appends a registry entry and asks the page
 * engine to rescan.
 */
package com.alvidex.liquidglass.hook

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.alvidex.liquidglass.config.GlassElementEntry
import com.alvidex.liquidglass.config.GlassElementRegistry
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.debug.ACTION_FREEZE_REQUEST
import com.alvidex.liquidglass.debug.ACTION_FREEZE_RESULT
import com.alvidex.liquidglass.debug.ACTION_SCAN_REQUEST
import com.alvidex.liquidglass.debug.ACTION_SCAN_RESULT
import com.alvidex.liquidglass.debug.ACTION_TOOL_CAPTURE_REQUEST
import com.alvidex.liquidglass.debug.ACTION_TOOL_CAPTURE_RESULT
import com.alvidex.liquidglass.debug.ACTION_TOOL_LIST_REQUEST
import com.alvidex.liquidglass.debug.ACTION_TOOL_LIST_RESULT
import com.alvidex.liquidglass.debug.ACTION_TOOL_TREE_REQUEST
import com.alvidex.liquidglass.debug.ACTION_TOOL_TREE_RESULT
import com.alvidex.liquidglass.debug.AppGlassWorkbench
import com.alvidex.liquidglass.debug.sendSharingBroadcast
import com.alvidex.liquidglass.hook.spec.EngineLog
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object AppGlassAgent {

    private const val TAG = "AppGlassAgent"

    private const val MODULE_PKG = "com.alvidex.liquidglass"

    private const val MOUNT_BACKGROUND = "BACKGROUND"
    private const val MOUNT_THROAT = "THROAT"
    private const val MOUNT_DRAW_HOOK = "DRAW_HOOK"

    private const val SUPPRESS_NONE = "NONE"
    private const val SUPPRESS_THROAT = "THROAT"

    private const val THROAT_CLASS_DEFAULT = "tc.u"
    private const val THROAT_METHOD_DEFAULT = "c"
    private const val THROAT_SIGNATURE_DEFAULT = "c(Canvas,Path,float)"

    /**
     * Set true by the resume hook and cleared only when the tracked activity itself pauses; scan
     * results report it as "resumed".
     */
    @Volatile private var activityResumed = false

    /**
     * Filled by tryRegister; while it is null every send*Result method returns without replying.
     */
    private var appContext: Context? = null
    /**
     * Guards that make repeated ensureStarted calls register and hook only once.
     */
    private var receiverRegistered = false
    private var resumeHooked = false
    private var pauseHooked = false

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Uptime timestamps of the last accepted request. Scan and freeze each have their own, while
     * capture, tree and list share lastToolAtMs through toolThrottled.
     */
    @Volatile private var lastScanAtMs = 0L
    @Volatile private var lastFreezeAtMs = 0L
    @Volatile private var lastToolAtMs = 0L

    private const val REQUEST_THROTTLE_MS = 1000L
    /**
     * Budget on visited visible nodes in one scan, counting reported and truncated nodes together.
     */
    private const val MAX_SCAN_NODES = 2000
    private const val MAX_SCAN_DEPTH = 8
    /**
     * Cap on items in one scan reply; four times this value also caps the lines of the tree text.
     */
    private const val MAX_REPORT_ITEMS = 200
    private const val PARENT_CHAIN_LEVELS = 3
    private const val SIZE_TOLERANCE = 0.3f

    /**
     * Screen rectangle, corner radius rounded to whole pixels and shape code of a frozen view,
     * sent as gx/gy/gw/gh/corner/shape extras.
     */
    private class FreezeGeom(val x: Int, val y: Int, val w: Int, val h: Int, val corner: Int, val shape: Int)

    /**
     * Keys already logged by logOnce; concurrent because hooks and the main handler both log.
     */
    private val loggedOnce: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * Held weakly so a finished activity can still be collected; replaced on every onResume.
     */
    private var currentActivity: WeakReference<Activity?> = WeakReference(null)

    /**
     * Can be called more than once: the hook methods return early once flagged and tryRegister
     * stops once the receiver is registered.
     */
    fun ensureStarted(api: XposedInterface, packageName: String) {
        Lg.i(TAG, "agent started in $packageName")
        EngineLog.attach { Prefs.read(api) }
        EngineLog.log("AppAgent", "started pkg=$packageName")
        hookResume(api)
        hookPause(api)
        tryRegister()
    }

    /**
     * Resolves a context, remembers its application context and registers one exported receiver
     * that dispatches the five request actions.
     */
    private fun tryRegister() {
        val app = resolveContext()
        if (app == null) {
            // No application yet, so this polls once a second until one is reachable.
            mainHandler.postDelayed({ tryRegister() }, 1000L)
            return
        }
        // Refreshed on every call, even after the receiver already exists.
        appContext = app.applicationContext
        if (receiverRegistered) return

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    // getSentFromPackage exists only from API 34; below that sender stays null,
                    // never equals MODULE_PKG, and every request is rejected.
                    val sender = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) sentFromPackage else null
                    if (sender != MODULE_PKG) {
                        Lg.w(TAG, "reject broadcast action=${intent.action} sender=$sender")
                        EngineLog.log("AppAgent", "reject action=${intent.action} sender=$sender")
                        return
                    }
                    EngineLog.log("AppAgent", "broadcast action=${intent.action} sender=$sender")
                    when (intent.action) {
                        ACTION_SCAN_REQUEST -> handleScanRequest()
                        ACTION_FREEZE_REQUEST -> handleFreezeRequest(intent)
                        ACTION_TOOL_CAPTURE_REQUEST -> handleCaptureRequest(intent)
                        ACTION_TOOL_TREE_REQUEST -> handleTreeRequest()
                        ACTION_TOOL_LIST_REQUEST -> handleListRequest()
                    }
                } catch (t: Throwable) {
                    // Handlers that throw are only logged, so no result broadcast is sent for that
                    // request.
                    Lg.w(TAG, "onReceive error action=${intent.action}", t)
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(ACTION_SCAN_REQUEST)
            addAction(ACTION_FREEZE_REQUEST)
            addAction(ACTION_TOOL_CAPTURE_REQUEST)
            addAction(ACTION_TOOL_TREE_REQUEST)
            addAction(ACTION_TOOL_LIST_REQUEST)
        }
        runCatching {
            // From API 33 a receiver must declare whether it is exported; it is exported so
            // broadcasts from the module's separate process can reach it, and the sender check
            // above filters them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                app.applicationContext.registerReceiver(receiver, filter)
            }
            receiverRegistered = true
            Lg.i(TAG, "receiver registered (SCAN/FREEZE/TOOL)")
        }.onFailure { t ->
            Lg.w(TAG, "register receiver failed, retry later", t)
            // A failed registration leaves receiverRegistered false and tries again after two
            // seconds.
            mainHandler.postDelayed({ tryRegister() }, 2000L)
        }
    }

    /**
     * Prefers the process Application from ActivityThread.currentApplication via reflection and
     * falls back to the tracked activity's application context.
     */
    private fun resolveContext(): Context? {
        val ct = runCatching {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
        }.getOrNull()
        if (ct != null) return ct
        return currentActivity.get()?.applicationContext
    }

    /**
     * Rate-limits the request, then walks the tracked activity's views on the main thread and
     * replies with a JSON list of visible views.
     */
    private fun handleScanRequest() {
        val now = SystemClock.uptimeMillis()
        // Example: last accepted at 5000 ms, a request at 5600 ms gives 600 < 1000 and is dropped;
        // one at 6000 ms is accepted.
        if (now - lastScanAtMs < REQUEST_THROTTLE_MS) {
            Lg.i(TAG, "[scan-throttle] scan request throttled")
            EngineLog.log("AppAgent", "scan-request throttled")
            return
        }
        // Stamped before the main-thread work runs, so a request that finds no window still uses
        // up the one-second window.
        lastScanAtMs = now
        EngineLog.log("AppAgent", "scan-request accepted")
        mainHandler.post {
            val root = decorOrNull()
            if (root == null) {
                // An empty reply is still sent so the requester gets an answer when no window is
                // available.
                sendScanResult(JSONArray(), 0)
                logOnce("scan:no-window", "scan requested but no activity window")
                return@post
            }
            val items = JSONArray()
            // Single-element arrays act as mutable counters shared across the recursion.
            val outCount = intArrayOf(0)
            val truncated = intArrayOf(0)
            // The workbench overlay is excluded so the scan does not report the debug layer
            // itself.
            val ballView = runCatching { AppGlassWorkbench.layerView() }.getOrNull()
            // The decor view itself is not reported; its children start at depth 1.
            for (i in 0 until root.childCount) walkScanTree(root.getChildAt(i), 1, outCount, truncated, items, ballView)
            sendScanResult(items, truncated[0])
            logOnce("scan:done", "scan done items=${outCount[0]} truncated=${truncated[0]}")
        }
    }

    /**
     * Null when no activity is tracked, when it is finishing or destroyed, or when its decor view
     * is not a ViewGroup.
     */
    private fun decorOrNull(): ViewGroup? {
        val act = currentActivity.get() ?: return null
        if (act.isFinishing || act.isDestroyed) return null
        return act.window?.decorView as? ViewGroup
    }

    private fun walkScanTree(
        view: View,
        depth: Int,
        outCount: IntArray,
        truncated: IntArray,
        items: JSONArray,
        ballView: View?,
    ) {
        // Depth limit: a view at depth 9 and its subtree are skipped.
        if (depth > MAX_SCAN_DEPTH) return
        // Once 2000 visible nodes have been counted, the rest of the tree is not visited.
        if (outCount[0] + truncated[0] >= MAX_SCAN_NODES) return
        // Skips the overlay together with its whole subtree.
        if (view === ballView) return
        if (view.isShown && view.width > 0 && view.height > 0) {
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            val o = JSONObject()
            o.put("cls", view.javaClass.name)
            o.put("id", resolveIdEntry(view))
            o.put("x", loc[0])
            o.put("y", loc[1])
            o.put("w", view.width)
            o.put("h", view.height)
            val simple = view.javaClass.simpleName
            o.put("simpleLabel", simple)
            o.put("fixed", if (matchFixed(view)) 1 else 0)
            // Only the first 200 visible nodes become items. Example: 250 visible nodes give 200
            // items and truncated = 50.
            if (outCount[0] < MAX_REPORT_ITEMS) {
                items.put(o)
                outCount[0]++
            } else {
                truncated[0]++
            }
        }
        // Children are still visited when the node itself was not reported.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) walkScanTree(view.getChildAt(i), depth + 1, outCount, truncated, items, ballView)
        }
    }

    /**
     * Returns "" for views without an id; otherwise the resource entry name, or "0x" plus hex when
     * the id has no resource entry.
     */
    private fun resolveIdEntry(view: View): String {
        if (view.id == View.NO_ID) return ""
        return runCatching { view.resources.getResourceEntryName(view.id) }
            .getOrElse { "0x" + Integer.toHexString(view.id) }
    }

    /**
     * Any exception from the registry counts as not matched.
     */
    private fun matchFixed(view: View): Boolean = runCatching { GlassElementRegistry.matchAnchor(view) != null }.getOrDefault(false)

    private fun sendScanResult(items: JSONArray, truncated: Int) {
        val ctx = appContext ?: return
        EngineLog.log("AppAgent", "scan-result items=${items.length()} truncated=$truncated")
        runCatching {
            val intent = Intent(ACTION_SCAN_RESULT)
                .setPackage(MODULE_PKG)
                .putExtra("pkg", ctx.packageName)
                .putExtra("items", items.toString())
                .putExtra("truncated", truncated)
                .putExtra("resumed", activityResumed)
            sendSharingBroadcast(ctx, intent)
        }.onFailure { Lg.w(TAG, "send scan result failed", it) }
    }

    /**
     * Rate-limits, finds the view under the centre of the given rectangle, builds and appends a
     * registry entry for it, triggers a rescan and replies with its geometry.
     */
    private fun handleFreezeRequest(intent: Intent) {
        val now = SystemClock.uptimeMillis()
        if (now - lastFreezeAtMs < REQUEST_THROTTLE_MS) {
            Lg.i(TAG, "[freeze-throttle] freeze request throttled")
            EngineLog.log("AppAgent", "freeze-request throttled")
            return
        }
        // Stamped before the coordinate check, so a request missing coordinates also uses up the
        // throttle window.
        lastFreezeAtMs = now
        EngineLog.log("AppAgent", "freeze-request x=${intent.getIntExtra("x", Int.MIN_VALUE)} y=${intent.getIntExtra("y", Int.MIN_VALUE)}")
        val x = intent.getIntExtra("x", Int.MIN_VALUE)
        val y = intent.getIntExtra("y", Int.MIN_VALUE)
        // Int.MIN_VALUE marks an absent extra; either coordinate missing fails the request.
        if (x == Int.MIN_VALUE || y == Int.MIN_VALUE) {
            sendFreezeResult(false, "", "missing coords")
            return
        }
        // Centre of the rectangle using integer halves, e.g. x=100, w=51 gives cx=125; absent w or
        // h default to 0, so the point itself is used.
        val cx = x + intent.getIntExtra("w", 0) / 2
        val cy = y + intent.getIntExtra("h", 0) / 2
        mainHandler.post {
            val root = decorOrNull()
            if (root == null) {
                sendFreezeResult(false, "", "no activity window")
                return@post
            }
            val target = findDeepestAt(root, cx, cy)
            if (target == null) {
                sendFreezeResult(false, "", "no view at point")
                logOnce("freeze:miss", "freeze miss at ($cx,$cy)")
                return@post
            }
            val entry = buildEntry(target)
            // The registry append comes before the rescan so the rescan can see the new entry; on
            // failure return@post leaves the posted block without rescanning or reporting success.
            runCatching { GlassElementRegistry.append(entry) }
                .onFailure { t ->
                    Lg.w(TAG, "append failed", t)
                    sendFreezeResult(false, entry.label, "append failed: ${t.javaClass.simpleName}")
                    return@post
                }
            runCatching { PageGlassEngine.rescanNow() }.onFailure { t -> Lg.w(TAG, "rescan failed", t) }
            val geom = collectGeom(target, entry)
            // A missing geometry does not fail the freeze: the reply is still ok=true, only
            // without geometry extras.
            if (geom == null) Lg.w(TAG, "freeze geom unavailable (w/h=0?), declare skipped")
            sendFreezeResult(true, entry.label, "", geom)
            Lg.i(TAG, "element-frozen label=${entry.label} cls=${entry.anchorClassName} mount=${entry.mountType} suppress=${entry.suppressMode}")
            EngineLog.log("AppAgent", "frozen label=${entry.label} cls=${entry.anchorClassName} mount=${entry.mountType} suppress=${entry.suppressMode}")
        }
    }

    /**
     * Pre-order walk that overwrites best with every visible view containing the point, so the
     * last match wins: a child over its parent, and among overlapping siblings the later child.
     */
    private fun findDeepestAt(view: View, x: Int, y: Int): View? {
        var best: View? = null
        // 与扫描一致：跳过工作台浮层（整屏覆盖，否则总命中它）
        val ballView = runCatching { AppGlassWorkbench.layerView() }.getOrNull()
        fun walk(cur: View, depth: Int) {
            if (depth > MAX_SCAN_DEPTH || cur === ballView) return
            if (cur.isShown && cur.width > 0 && cur.height > 0) {
                val loc = IntArray(2); cur.getLocationOnScreen(loc)
                // Bounds are half-open: x equal to left + width is outside the view.
                if (x >= loc[0] && x < loc[0] + cur.width && y >= loc[1] && y < loc[1] + cur.height) best = cur
            }
            if (cur is ViewGroup) for (i in 0 until cur.childCount) walk(cur.getChildAt(i), depth + 1)
        }
        // The root starts at depth 0, so its children sit at depth 1 as in the scan.
        walk(view, 0)
        return best
    }

    /**
     * Describes the view by class, id, up to three parent classes (nearest first), a size window
     * and a mount type, so the registry can match it again later.
     */
    private fun buildEntry(view: View): GlassElementEntry {
        val cls = view.javaClass
        val idEntry = resolveIdEntry(view).takeIf { it.isNotEmpty() }
        val idPackage = if (view.id == View.NO_ID) null else runCatching { view.resources.getResourcePackageName(view.id) }.getOrNull()
        val parents = ArrayList<String>(PARENT_CHAIN_LEVELS)
        var p: View? = view.parent as? View
        var lvl = 0
        // Stops at three levels or when a parent is not a View, such as the view root at the top.
        while (p != null && lvl < PARENT_CHAIN_LEVELS) {
            parents.add(p.javaClass.name)
            p = p.parent as? View
            lvl++
        }
        val bgClass = runCatching { view.background?.javaClass?.name }.getOrNull()
        val highlight = cls.name.contains("HighlightShadow")
        // A background drawable wins over the class name: a HighlightShadow view with a background
        // still mounts as BACKGROUND, one without it mounts as THROAT, and all others as
        // DRAW_HOOK.
        val mountType = when {
            bgClass != null -> MOUNT_BACKGROUND
            highlight -> MOUNT_THROAT
            else -> MOUNT_DRAW_HOOK
        }
        // Suppression depends only on the class name, independent of the chosen mount type.
        val suppressMode = if (highlight) SUPPRESS_THROAT else SUPPRESS_NONE
        val anchorClassName = cls.name
        val label = cls.simpleName
        // Size limits are 70% to 130% of the current size, at least 1. Example: width 200 gives
        // 140..260; width 1 gives 0 and 1, both raised to 1.
        return GlassElementEntry(
            label = label,
            anchorClassName = anchorClassName,
            anchorViewId = idEntry,
            anchorIdPackage = idPackage,
            anchorParentChain = parents,
            anchorSizeMinW = (view.width * 0.7f).toInt().coerceAtLeast(1),
            anchorSizeMaxW = (view.width * 1.3f).toInt().coerceAtLeast(1),
            anchorSizeMinH = (view.height * 0.7f).toInt().coerceAtLeast(1),
            anchorSizeMaxH = (view.height * 1.3f).toInt().coerceAtLeast(1),
            mountType = mountType,
            suppressMode = suppressMode,
            throatClass = if (highlight) THROAT_CLASS_DEFAULT else null,
            throatMethod = if (highlight) THROAT_METHOD_DEFAULT else null,
            throatSignature = if (highlight) THROAT_SIGNATURE_DEFAULT else null,
            presetKey = "default",
            overrides = emptyMap(),
            enabled = true,
        )
    }

    // corner 取自 PageGlassEngine.resolveCorner，截断到半短边；shape：0 圆角矩形，1 胶囊，2 圆
    private fun collectGeom(view: View, entry: GlassElementEntry): FreezeGeom? {
        val w = view.width; val h = view.height
        if (w <= 0 || h <= 0) return null
        val loc = IntArray(2); view.getLocationOnScreen(loc)
        // Half the shorter side is the largest corner that still fits; a corner at that limit
        // makes the short sides fully round.
        val maxCorner = minOf(w, h) / 2f
        // 100×40 with corner 30 is clamped to 20.
        val corner = PageGlassEngine.resolveCorner(view, entry).first.coerceIn(0f, maxCorner)
        val shape = when {
            // A corner more than half a pixel below the limit is reported as a rounded rectangle
            // (0).
            corner < maxCorner - 0.5f -> 0
            // With a full corner, sides within 5% of the longer one count as a circle (2): 100×98
            // differs by 2 ≤ 5. Otherwise, such as 100×40, it is a capsule (1).
            kotlin.math.abs(w - h).toDouble() <= kotlin.math.max(w, h) * 0.05 -> 2
            else -> 1
        }
        return FreezeGeom(loc[0], loc[1], w, h, corner.roundToInt(), shape)
    }

    /**
     * Geometry extras are added only when a geometry was collected; the receiver sees no gx/gy
     * keys otherwise.
     */
    private fun sendFreezeResult(ok: Boolean, label: String, reason: String, geom: FreezeGeom? = null) {
        val ctx = appContext ?: return
        EngineLog.log("AppAgent", "freeze-result ok=$ok label=$label reason=$reason")
        runCatching {
            val intent = Intent(ACTION_FREEZE_RESULT)
                .setPackage(MODULE_PKG)
                .putExtra("ok", ok)
                .putExtra("label", label)
                .putExtra("reason", reason)
            if (geom != null) {
                intent.putExtra("gx", geom.x)
                intent.putExtra("gy", geom.y)
                intent.putExtra("gw", geom.w)
                intent.putExtra("gh", geom.h)
                intent.putExtra("corner", geom.corner)
                intent.putExtra("shape", geom.shape)
            }
            sendSharingBroadcast(ctx, intent)
        }.onFailure { Lg.w(TAG, "send freeze result failed", it) }
    }

    /**
     * Returns true and logs when another tool request was accepted less than one second ago;
     * otherwise records this request and returns false.
     */
    private fun toolThrottled(tool: String): Boolean {
        val now = SystemClock.uptimeMillis()
        if (now - lastToolAtMs < REQUEST_THROTTLE_MS) {
            Lg.i(TAG, "[tool-throttle] $tool request throttled")
            EngineLog.log("AppAgent", "$tool-request throttled")
            return true
        }
        lastToolAtMs = now
        return false
    }

    // 读取命中控件属性，格式化后发回模块进程。
    private fun handleCaptureRequest(intent: Intent) {
        val x = intent.getIntExtra("x", Int.MIN_VALUE)
        val y = intent.getIntExtra("y", Int.MIN_VALUE)
        EngineLog.log("AppAgent", "capture-request x=$x y=$y")
        // Checked before the throttle, so a request missing coordinates does not block the next
        // capture, tree or list request.
        if (x == Int.MIN_VALUE || y == Int.MIN_VALUE) {
            Lg.i(TAG, "capture rejected, missing coords")
            sendToolResult(ACTION_TOOL_CAPTURE_RESULT, false, "missing coords")
            return
        }
        if (toolThrottled("capture")) return
        mainHandler.post {
            val root = decorOrNull()
            if (root == null) {
                Lg.i(TAG, "capture no activity window")
                sendToolResult(ACTION_TOOL_CAPTURE_RESULT, false, "no activity window")
                return@post
            }
            // Unlike freeze, the given point is used directly, with no w/h centring.
            val target = findDeepestAt(root, x, y)
            if (target == null) {
                Lg.i(TAG, "capture miss at ($x,$y)")
                sendToolResult(ACTION_TOOL_CAPTURE_RESULT, false, "未命中任何控件")
                return@post
            }
            val fixed = matchFixed(target)
            val text = buildCaptureText(target, fixed)
            // 附命中控件屏幕矩形；取位置失败时兜底 0
            val loc = IntArray(2)
            // If reading the position fails, the box keeps 0,0 as its origin.
            runCatching { target.getLocationOnScreen(loc) }
            val box = intArrayOf(loc[0], loc[1], target.width, target.height)
            sendToolResult(ACTION_TOOL_CAPTURE_RESULT, true, text, box)
        }
    }

    // 在主线程遍历窗口视图树并生成文本。
    private fun handleTreeRequest() {
        EngineLog.log("AppAgent", "tree-request accepted")
        if (toolThrottled("tree")) return
        mainHandler.post {
            val text = runCatching { buildTreeText() }.getOrElse { t ->
                Lg.w(TAG, "build tree failed", t)
                sendToolResult(ACTION_TOOL_TREE_RESULT, false, "UI 树读取失败：${t.javaClass.simpleName}")
                return@post
            }
            sendToolResult(ACTION_TOOL_TREE_RESULT, true, text)
        }
    }

    // entries 取自 registry，活跃状态在主线程遍历视图收集。
    private fun handleListRequest() {
        EngineLog.log("AppAgent", "list-request accepted")
        if (toolThrottled("list")) return
        mainHandler.post {
            // A registry load failure replies ok=false and skips the view walk.
            val entries = runCatching { GlassElementRegistry.load() }.getOrElse { t ->
                Lg.w(TAG, "load entries failed", t)
                sendToolResult(ACTION_TOOL_LIST_RESULT, false, "读取失败：${t.javaClass.simpleName}")
                return@post
            }
            // Anchor keys of registry entries that match a visible view in the tracked window;
            // stays empty when no window is available, so every enabled entry shows as standby.
            val registered = HashSet<String>()
            decorOrNull()?.let { root ->
                for (i in 0 until root.childCount) walkListTree(root.getChildAt(i), 1, registered)
            }
            val sb = StringBuilder()
            if (entries.isEmpty()) {
                sb.append("（本进程无固化条目）")
            } else {
                for (e in entries) {
                    sb.append(e.label).append(' ')
                        .append(e.anchorClassName.substringAfterLast('.')).append(' ')
                        .append(e.mountType)
                        .append(
                            when {
                                // Disabled takes priority over active; an enabled entry is active
                                // only if its anchor key was matched in the current view tree.
                                !e.enabled -> " 停用"
                                registered.contains(e.anchorKey) -> " 活跃"
                                else -> " 待机"
                            },
                        ).append('\n')
                }
            }
            sendToolResult(ACTION_TOOL_LIST_RESULT, true, sb.toString())
        }
    }

    /**
     * Same depth limit as the scan, but without a node budget and without skipping the workbench
     * overlay.
     */
    private fun walkListTree(view: View, depth: Int, out: HashSet<String>) {
        if (depth > MAX_SCAN_DEPTH) return
        if (view.isShown && view.width > 0 && view.height > 0) {
            GlassElementRegistry.matchAnchor(view)?.let { out.add(it.anchorKey) }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) walkListTree(view.getChildAt(i), depth + 1, out)
        }
    }

    /**
     * A box, when given, holds x, y, width and height in that order and is flagged with hasBox.
     */
    private fun sendToolResult(action: String, ok: Boolean, text: String, box: IntArray? = null) {
        val ctx = appContext
        if (ctx == null) {
            Lg.w(TAG, "send tool result skipped, no context action=$action")
            return
        }
        EngineLog.log("AppAgent", "tool-result action=$action ok=$ok bytes=${text.length}")
        runCatching {
            val intent = Intent(action)
                .setPackage(MODULE_PKG)
                .putExtra("pkg", ctx.packageName)
                .putExtra("ok", ok)
                .putExtra("text", text)
            if (box != null) {
                intent.putExtra("hasBox", true).putExtra("bx", box[0]).putExtra("by", box[1])
                    .putExtra("bw", box[2]).putExtra("bh", box[3])
            }
            sendSharingBroadcast(ctx, intent)
        }.onFailure { Lg.w(TAG, "send tool result failed action=$action", it) }
    }

    /**
     * Builds labelled lines: process, hit view with id, bounds and attach state, window type and
     * title, parent chain, background class and registry status.
     */
    private fun buildCaptureText(v: View, fixed: Boolean): String = buildString {
        val loc = IntArray(2)
        runCatching { v.getLocationOnScreen(loc) }
        // Each line has the form "[label] value" followed by a newline.
        fun line(label: String, value: String) = append('[').append(label).append("] ").append(value).append('\n')
        line("进程", appContext?.packageName ?: "?")
        line("命中", "${v.javaClass.name}  id=${idNameOf(v)}  bounds=${loc[0]},${loc[1]} ${v.width}×${v.height}  attach=${v.isAttachedToWindow}  via=${if (fixed) "registry" else "viewtree"}")
        v.rootView?.let { root ->
            line("窗口", "root=${root.javaClass.name} type=${reflectWindowType(root)} title=${reflectWindowTitle(root) ?: "—"}")
        }
        line("父链", viewChain(v))
        line("背景", runCatching { v.background?.javaClass?.name }.getOrNull() ?: "null")
        line("固化", if (fixed) "已固化" else "未固化")
    }

    /**
     * Collects simple class names from the view up through its parents, including the view itself,
     * stopping after 12 levels or at the first non-View parent.
     */
    private fun viewChain(start: View): String {
        val parts = ArrayList<String>(8)
        var v: View? = start
        var d = 0
        while (v != null && d < 12) {
            parts.add(v.javaClass.name.substringAfterLast('.'))
            v = v.parent as? View
            d++
        }
        return parts.joinToString(" → ")
    }

    /**
     * Like resolveIdEntry but prefixed with "#", with "#-" for no id and a hex fallback without
     * "0x".
     */
    private fun idNameOf(v: View): String {
        if (v.id == View.NO_ID) return "#-"
        return "#" + runCatching { v.resources.getResourceEntryName(v.id) }.getOrElse { Integer.toHexString(v.id) }
    }

    /**
     * Lists every window the process holds, each followed by its indented view tree; at most 800
     * view lines are shared across all windows.
     */
    private fun buildTreeText(): String {
        val windows = enumerateWindows()
        if (windows.isEmpty()) return "（未枚举到窗口）"
        val sb = StringBuilder()
        val outCount = intArrayOf(0)
        for ((i, wd) in windows.withIndex()) {
            sb.append("[窗口").append(i + 1).append("] type=").append(wd.type).append(" title=")
                .append(truncate(wd.title ?: "—", 40)).append(" root=")
                .append(wd.decor.javaClass.name.substringAfterLast('.')).append('\n')
            // The header of the current window is written before this check, so the last window
            // shown may have a header but no nodes.
            if (outCount[0] >= MAX_REPORT_ITEMS * 4) {
                sb.append("…(truncated)\n")
                break
            }
            val decor = wd.decor
            if (decor is ViewGroup) {
                for (ci in 0 until decor.childCount) {
                    if (outCount[0] >= MAX_REPORT_ITEMS * 4) {
                        sb.append("…(truncated)\n")
                        break
                    }
                    appendTreeNode(sb, decor.getChildAt(ci), 1, outCount)
                }
            }
        }
        return sb.toString()
    }

    /**
     * Writes one indented line per view: short name, id label, screen position, size, and an
     * invisibility marker when the view is not VISIBLE.
     */
    private fun appendTreeNode(sb: StringBuilder, v: View, depth: Int, outCount: IntArray) {
        // The counter is raised before writing, so exactly 800 node lines fit before truncation.
        if (outCount[0] >= MAX_REPORT_ITEMS * 4 || depth > MAX_SCAN_DEPTH) return
        outCount[0]++
        val indent = "  ".repeat(depth)
        sb.append(indent).append(shortName(v)).append(' ').append(treeIdLabel(v)).append(' ')
        val loc = IntArray(2)
        runCatching { v.getLocationOnScreen(loc) }
        sb.append(loc[0]).append(',').append(loc[1]).append(' ').append(v.width).append('×').append(v.height)
        if (v.visibility != View.VISIBLE) sb.append(" [不可见]")
        sb.append('\n')
        // Children of GONE groups are not listed; INVISIBLE groups are still expanded.
        if (v is ViewGroup && v.childCount > 0 && v.visibility != View.GONE) {
            for (ci in 0 until v.childCount) {
                // A node at depth 8 with children gets a truncation marker instead of child lines,
                // as does any node once the cap is reached.
                if (outCount[0] >= MAX_REPORT_ITEMS * 4 || depth + 1 > MAX_SCAN_DEPTH) {
                    sb.append(indent).append("  …(truncated)\n")
                    return
                }
                appendTreeNode(sb, v.getChildAt(ci), depth + 1, outCount)
            }
        }
    }

    /**
     * Falls back to the text after the last dot when the simple name is empty.
     */
    private fun shortName(v: View): String = v.javaClass.simpleName.ifEmpty { v.javaClass.name.substringAfterLast('.') }

    /**
     * The identity hash after "@" tells apart views of the same class and id.
     */
    private fun treeIdLabel(v: View): String {
        val idPart = if (v.id == View.NO_ID) "-" else runCatching { v.resources.getResourceEntryName(v.id) }.getOrElse { Integer.toHexString(v.id) }
        return "#" + idPart + "@" + Integer.toHexString(System.identityHashCode(v))
    }

    /**
     * Example: a 45-character title with cap 40 becomes its first 40 characters plus "…".
     */
    private fun truncate(s: String, cap: Int): String = if (s.length <= cap) s else s.substring(0, cap) + "…"

    private class WindowEntry(val decor: View, val type: Int, val title: String?)

    /**
     * Reads WindowManagerGlobal's mViews and mParams lists by reflection; both are indexed the
     * same way, so index i pairs a root view with its layout params.
     */
    private fun enumerateWindows(): List<WindowEntry> {
        /**
         * Failures here and in reading mViews are not caught locally and propagate to
         * handleTreeRequest.
         */
        val cls = Class.forName("android.view.WindowManagerGlobal")
        val wmGlobal = cls.getMethod("getInstance").invoke(null)
        val mViewsField = cls.getDeclaredField("mViews").apply { isAccessible = true }
        val views = (mViewsField.get(wmGlobal) as? ArrayList<*>) ?: run {
            logOnce("agent:enum-views", "enumerate windows: mViews unreadable, empty result")
            return emptyList()
        }
        /**
         * The params list is optional; without it each window's type is read through its view root
         * and its title stays null.
         */
        val params = runCatching {
            val paramsField = cls.getDeclaredField("mParams").apply { isAccessible = true }
            paramsField.get(wmGlobal) as? ArrayList<*>
        }.getOrNull()
        if (params == null) logOnce("agent:enum-params", "enumerate windows: mParams unreadable, fallback per-window reflect")
        // 先复制一份，避免遍历时列表被改动
        val snapshot = ArrayList(views)
        return snapshot.indices.mapNotNull { i ->
            val decor = snapshot[i] as? View ?: return@mapNotNull null
            // getOrNull keeps a shorter params list from throwing; such windows fall back to
            // reflection.
            val lp = params?.getOrNull(i) as? WindowManager.LayoutParams
            val type = lp?.type ?: reflectWindowType(decor)
            val title = lp?.title?.toString()
            WindowEntry(decor, type, title)
        }
    }

    /**
     * Returns the window type from the view root's window attributes, or -1 when any step is
     * missing or throws.
     */
    private fun reflectWindowType(rootView: View): Int {
        return runCatching {
            // These returns leave reflectWindowType itself, because runCatching is inline; both
            // missing-object cases share one log key and are logged once together.
            val viewRoot = View::class.java.getMethod("getViewRootImpl").invoke(rootView) ?: run {
                logOnce("agent:reflect-type-null", "reflect window type: view root missing")
                return -1
            }
            val attrs = viewRoot.javaClass.getMethod("getWindowAttributes").invoke(viewRoot) ?: run {
                logOnce("agent:reflect-type-null", "reflect window type: window attrs missing")
                return -1
            }
            attrs.javaClass.getField("type").get(attrs) as? Int ?: run {
                logOnce("agent:reflect-type-err", "reflect window type: type field unreadable")
                return -1
            }
        }.onFailure { t ->
            logOnce("agent:reflect-type-err", "reflect window type failed: ${t.javaClass.simpleName}")
        }.getOrDefault(-1)
    }

    /**
     * Same path as reflectWindowType but reads getTitle, returning null on any failure.
     */
    private fun reflectWindowTitle(rootView: View): CharSequence? {
        return runCatching {
            val viewRoot = View::class.java.getMethod("getViewRootImpl").invoke(rootView) ?: run {
                logOnce("agent:reflect-title-null", "reflect window title: view root missing")
                return null
            }
            val attrs = viewRoot.javaClass.getMethod("getWindowAttributes").invoke(viewRoot) ?: run {
                logOnce("agent:reflect-title-null", "reflect window title: window attrs missing")
                return null
            }
            attrs.javaClass.getMethod("getTitle").invoke(attrs) as? CharSequence
        }.onFailure { t ->
            logOnce("agent:reflect-title-err", "reflect window title failed: ${t.javaClass.simpleName}")
        }.getOrNull()
    }

    private fun hookResume(api: XposedInterface) {
        if (resumeHooked) return
        // Flagged before the attempt, so a failed hook is not attempted again.
        resumeHooked = true
        runCatching {
            api.hook(Activity::class.java.getDeclaredMethod("onResume"))
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val out = chain.proceed()
                    // The original onResume runs first; the activity is recorded only after it
                    // returns, and errors here are only logged.
                    runCatching {
                        val act = chain.thisObject as? Activity ?: return@runCatching
                        currentActivity = WeakReference(act)
                        activityResumed = true
                        Lg.i(TAG, "activityResumed=true act=${act.javaClass.simpleName}")
                        // A resume is often the first moment a context is available, so
                        // registration is retried then.
                        if (!receiverRegistered) mainHandler.post { tryRegister() }
                    }.onFailure { t -> Lg.w(TAG, "resume capture error", t) }
                    out
                }
            Lg.i(TAG, "mounted resume capture: android.app.Activity#onResume")
        }.onFailure { t ->
            Lg.w(TAG, "Activity#onResume hook FAILED", t)
        }
    }

    private fun hookPause(api: XposedInterface) {
        if (pauseHooked) return
        pauseHooked = true
        runCatching {
            api.hook(Activity::class.java.getDeclaredMethod("onPause"))
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val out = chain.proceed()
                    runCatching {
                        val act = chain.thisObject as? Activity ?: return@runCatching
                        // Only the tracked activity clears the flag; a pause of any other activity
                        // leaves it unchanged.
                        if (act === currentActivity.get()) {
                            activityResumed = false
                            Lg.i(TAG, "activityResumed=false act=${act.javaClass.simpleName}")
                        }
                    }.onFailure { t -> Lg.w(TAG, "pause flag error", t) }
                    out
                }
            Lg.i(TAG, "mounted pause flag: android.app.Activity#onPause")
        }.onFailure { t ->
            Lg.w(TAG, "Activity#onPause hook FAILED", t)
        }
    }

    /**
     * Logs a message once per key; add returns false for keys already seen.
     */
    private fun logOnce(key: String, msg: String) {
        if (!loggedOnce.add(key)) return
        // Once more than 256 keys are stored the set is emptied, so earlier keys can log again.
        if (loggedOnce.size > 256) loggedOnce.clear()
        Lg.i(TAG, msg)
    }
}
