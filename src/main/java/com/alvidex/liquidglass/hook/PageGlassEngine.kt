/*
 * Attaches a glass RenderEffect to views that the element registry names, and keeps that effect in
 * step with view size and the on/off switches. Activity#onResume and host background changes
 * schedule a throttled scan of the root view when the main thread is idle. Each matched view gets
 * a PageGlassState whose preDraw listener calls syncPageGlass every frame to apply, resize or
 * restore the effect. Hooks on host onDraw either skip the whole draw (FULL) or mark the view in a
 * ThreadLocal so that a hooked fill method returns early (THROAT). install must run first: until
 * api is set, every switch read returns false and nothing is scanned.
 */
package com.alvidex.liquidglass.hook

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.RenderEffect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.VectorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.alvidex.liquidglass.config.GlassElementEntry
import com.alvidex.liquidglass.config.GlassElementRegistry
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.hook.spec.EngineLog
import com.alvidex.liquidglass.log.Lg
import com.alvidex.liquidglass.sf.SfGlassChannel
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * 页面级玻璃引擎：按注册表（GlassElementRegistry）点名匹配页面元素并挂玻璃效果。
 *
 *  • 扫描由 Activity#onResume 与宿主背景变化触发，命中元素挂 preDraw 同步。
 *  • 宿主 onDraw 压制桥：FULL 模式整段短路 onDraw；THROAT 模式照画 onDraw，
 *    期间由喉口方法 hook 短路填充。
 *  • 开关：`element_glass_enable` OR 后向兼容旧 per-app 键（默认 OFF）。
 *
 * 渲染复用 [AppGlassHook.applyGlassEffect]。
 */
internal object PageGlassEngine {
    private const val TAG = "AppPageGlass"

    /**
     * Set by install. While it is null the engine counts as not installed, and every gate that
     * reads it treats the feature as off.
     */
    private var api: XposedInterface? = null
    /** 桥/喉口类查找使用的宿主 classloader。 */
    private var hostClassLoader: ClassLoader? = null
    /**
     * Makes install mount hooks only once. Later calls still refresh api, the classloader and the
     * compat key.
     */
    private var hooksMounted = false
    /** 后向兼容旧 per-app 视图开关键（SP，默认 OFF）。与总开关组合进 pageGlassEnabled。*/
    @Volatile private var compatSwitchKey: String? = null
    /**
     * Used when the compat key has no stored value. It is false unless COMPAT_SWITCH_DEFAULTS says
     * otherwise.
     */
    @Volatile private var compatSwitchDefault = false

    /** 包名 → 旧 per-app 开关键。 */
    private val COMPAT_SWITCH_KEYS: Map<String, String> = mapOf(
        "com.coloros.assistantscreen" to "assistant_page_glass_enable",
        "com.heytap.quicksearchbox" to "quick_search_page_glass_enable",
    )
    /** 旧 per-app 开关键的默认值。 */
    private val COMPAT_SWITCH_DEFAULTS: Map<String, Boolean> = mapOf(
        "assistant_page_glass_enable" to false,
        "quick_search_page_glass_enable" to false,
    )

    /** THROAT 模式下宿主 onDraw 期间的当前宿主视图；喉口 hook 据此短路填充。 */
    private val suppressHost = ThreadLocal<View?>()

    /** 已挂过 onDraw 压制桥的类名（每类只挂一次，失败时移除以便重试）*/
    private val onDrawBridged = java.util.Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /** 已挂过喉口 hook 的类名（失败时移除以便重试）*/
    private val throatHooked = java.util.Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** 页面元素状态（view → PageGlassState），weak 防泄漏。 */
    private val states = WeakHashMap<View, PageGlassState>()

    /**
     * Per-view state. It is created on the first match, and later matches reuse it, so its flags
     * and compiled instance outlive rescans.
     */
    private class PageGlassState(view: View, var entry: GlassElementEntry) {
        // The listener reads the view through this reference instead of capturing the view itself.
        val viewRef = WeakReference(view)
        // Becomes true only after applyGlassEffect succeeds and is cleared by restorePageGlass.
        // The onDraw bridge reads it through isApplied.
        var applied = false
        // Limits the info-level "applied" log to the first successful apply of this state.
        var logged = false
        // Once set, syncPageGlass skips this view for as long as the state lives. A rescan keeps
        // the same state, so a rescan does not reset the flag.
        var compileFailed = false
        // Kept across restore, so a later apply only updates the uniforms and does not compile
        // again.
        var instance: AppGlassBackdropShader.Instance? = null
        // Size at the last apply or uniform update. A different current size triggers a uniform
        // refresh.
        var lastW = 0
        var lastH = 0
        // Always returns true, so the frame is never cancelled.
        val listener = ViewTreeObserver.OnPreDrawListener {
            viewRef.get()?.let { syncPageGlass(it) }
            true
        }
    }

    /** 已扫描过的根视图（弱引用，最多 8 个），供 rescanNow 重扫。 */
    private val knownRoots = ArrayList<WeakReference<View>>()
    /** 扫描最小间隔 */
    private const val SCAN_MIN_INTERVAL_MS = 500L
    /**
     * Shared by all roots, so the throttle is global. If two roots trigger at t=1000 and t=1300,
     * only the first root is scanned.
     */
    @Volatile private var lastScanAtMs = 0L
    /**
     * Depth counts levels below the root passed to scan.
     */
    private const val MAX_SCAN_DEPTH = 40
    /**
     * Compared with the number of matched views (hits), not with the number of visited views.
     */
    private const val MAX_SCAN_NODES = 3000

    /** 短边小于此 dp 的视图不记候选日志。 */
    private const val MIN_SHORT_EDGE_DP = 24f
    /** 无其它圆角来源时的默认圆角 dp。 */
    private const val DEFAULT_CORNER_DP = 28f
    /**
     * Window for each logGuard key.
     */
    private const val GUARD_THROTTLE_MS = 2_000L
    /** 运行时开关缓存 TTL（避免每帧读 SP） */
    private const val SWITCH_TTL_MS = 500L
    /**
     * Result of the last prefs read, returned until SWITCH_TTL_MS has passed.
     */
    @Volatile private var cachedSwitch = false
    @Volatile private var cachedSwitchAtMs = 0L
    /**
     * Makes the very first read log, even when its value equals the initial false.
     */
    @Volatile private var switchLogged = false
    /** Diag：每 key 最后输出时间，用于节流防刷屏。 */
    private val diagAtMs = ConcurrentHashMap<String, Long>()

    /** logOnce 已输出过的 key。 */
    private val loggedKeys = ConcurrentHashMap.newKeySet<String>()

    /**
     * Safe to call more than once. The compat key, the registry attachment and the log attachment
     * are refreshed on every call, but hooks are mounted only on the first call.
     */
    fun install(api: XposedInterface, classLoader: ClassLoader, packageName: String) {
        this.api = api
        this.hostClassLoader = classLoader
        // 后向兼容旧键：仅已知包名有旧键，默认值取自 COMPAT_SWITCH_DEFAULTS
        compatSwitchKey = COMPAT_SWITCH_KEYS[packageName]
        // For a package not in COMPAT_SWITCH_KEYS the key is null, so only element_glass_enable
        // counts.
        compatSwitchKey?.let { compatSwitchDefault = COMPAT_SWITCH_DEFAULTS[it] ?: false }
        GlassElementRegistry.attach(api)
        EngineLog.attach { Prefs.read(api) }
        if (hooksMounted) return
        hooksMounted = true
        Lg.i(TAG, "installing page glass engine into $packageName (compat switch=$compatSwitchKey)")
        EngineLog.log("PageGlass", "install pkg=$packageName compatSwitch=$compatSwitchKey")
        // 扫描触发点：Activity#onResume
        mountResumeScanHook(api)
        // Only logs the outcome. Nothing here stores whether the shader is usable.
        precompileSelfCheck()
        // Mounts the bridges and throat hooks for entries that already exist. scan calls this
        // again to pick up entries added later.
        ensureRuntimeHooks()
    }

    /** 预编译一次 shader，记录是否可用。 */
    private fun precompileSelfCheck() {
        try {
            // A fixed small test size. The returned effect is discarded.
            if (AppGlassBackdropShader.createEffect(100, 100, 20f, true) != null) {
                Lg.i(TAG, "page shader precompile OK")
            } else {
                Lg.w(TAG, "page shader precompile skipped: createEffect returned null")
            }
        } catch (t: Throwable) {
            Lg.w(TAG, "page shader precompile failed: ${t.javaClass.name}: ${t.message}")
        }
    }

    /** 对注册表中的压制类挂 onDraw 桥，对启用的喉口条目挂喉口 hook。幂等。 */
    fun ensureRuntimeHooks() {
        // Each call is guarded by a name set, so repeated calls from scan and rescanNow add no
        // second hook.
        for (clsName in GlassElementRegistry.suppressedClasses()) {
            ensureOnDrawBridge(clsName)
        }
        for (entry in GlassElementRegistry.enabledThroats()) {
            ensureThroatHook(entry)
        }
    }

    /** 对容器宿主 [clsName] 的 onDraw 挂压制桥：仅对已应用页面玻璃且匹配条目的宿主生效。 */
    private fun ensureOnDrawBridge(clsName: String) {
        // The name is reserved before any work, so calls that overlap do not hook twice. Only a
        // failed hook removes the name again. A missing classloader or a class that cannot be
        // loaded leaves the name in the set, so that class is not tried again.
        if (!onDrawBridged.add(clsName)) {
            logGuard("guard:bridge-already:$clsName", "onDraw bridge skipped: already mounted $clsName", true); return
        }
        val cl = hostClassLoader
            ?: run { logGuard("guard:bridge-cl-null", "onDraw bridge skipped: classloader missing $clsName", true); return }
        val clazz = try { hostForName(clsName, cl) }
                    catch (_: Throwable) { Lg.w(TAG, "$clsName unavailable, onDraw bridge skipped"); return }
        try {
            // onDraw 为 protected：沿类链找最近声明者
            val onDraw = generateSequence<Class<*>>(clazz) { it.superclass }
                .firstNotNullOf { c -> runCatching { c.getDeclaredMethod("onDraw", Canvas::class.java) }.getOrNull() }
            api?.hook(onDraw)?.setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                ?.intercept { chain ->
                    val view = chain.thisObject as? View
                    var suppressFull = false
                    var suppressThroat = false
                    // Both flags stay false, and the draw is normal, when the switch is off, no
                    // entry matches, or glass is not yet applied to this view. This gate is what
                    // limits an ancestor-level hook to matched views.
                    if (view != null && pageGlassEnabled()) {
                        val entry = GlassElementRegistry.matchAnchor(view)
                        if (entry != null && isApplied(view)) {
                            // Any other suppressMode value falls through to a normal draw.
                            when (entry.suppressMode) {
                                // FULL：整个 onDraw 不执行
                                "FULL" -> suppressFull = true
                                // THROAT：onDraw 照画，期间喉口 hook 短路填充
                                "THROAT" -> suppressThroat = true
                            }
                        }
                    }
                    if (suppressFull) {
                        logPageDiag("page-suppress-full:${view?.javaClass?.name}",
                            "onDraw full suppressed view=${view?.javaClass?.name}", 2000L)
                        // Returns without calling proceed, so the original onDraw body never runs.
                        return@intercept null
                    }
                    if (suppressThroat) {
                        // Only fill calls nested inside this view's onDraw on this thread see the
                        // marker. The finally block clears it even if onDraw throws, so later
                        // calls are not skipped.
                        suppressHost.set(view)
                        try { chain.proceed() } finally { suppressHost.remove() }
                    } else {
                        chain.proceed()
                    }
                }
            Lg.i(TAG, "mounted onDraw suppression bridge: $clsName")
        } catch (t: Throwable) { onDrawBridged.remove(clsName); Lg.w(TAG, "onDraw bridge hook FAILED $clsName", t) }
    }

    /** 对 [entry] 的喉口类首个锚点方法挂填充压制：处于 THROAT 宿主 onDraw 期间时短路该方法。 */
    private fun ensureThroatHook(entry: GlassElementEntry) {
        // An entry without throatClass cannot be hooked. Its name is not reserved, so nothing
        // blocks a later entry.
        val cls = entry.throatClass
            ?: run { logGuard("guard:throat-null", "fill suppression skipped: throatClass null label=${entry.label}"); return }
        // Keyed by class name. When two entries share a throatClass, only the anchor of the first
        // entry to arrive is hooked.
        if (!throatHooked.add(cls)) {
            logGuard("guard:throat-already:$cls", "fill suppression skipped: already mounted $cls", true); return
        }
        val cl = hostClassLoader
            ?: run { logGuard("guard:throat-cl-null", "fill suppression skipped: classloader missing $cls", true); return }
        val clazz = try { hostForName(cls, cl) }
                    catch (_: Throwable) { Lg.w(TAG, "$cls unavailable, fill suppression skipped"); return }
        try {
            // Every listed anchor must resolve, or the whole mount fails. Only the first anchor is
            // hooked, and the rest are only counted in the log.
            val anchors = parseThroatAnchors(entry.throatSignature, entry.throatMethod, clazz, cl)
            val method = anchors.first()
            api?.hook(method)?.setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                ?.intercept { chain ->
                    val view = suppressHost.get()
                    if (view != null) {
                        logPageDiag("page-suppress:${view.javaClass.name}",
                            "fill suppressed view=${view.javaClass.name}", 2000L)
                        return@intercept null
                    }
                    chain.proceed()
                }
            Lg.i(TAG, "mounted fill suppression: $cls#${method.name} (anchors=${anchors.size} OK)")
        } catch (t: Throwable) {
            throatHooked.remove(cls)
            Lg.w(TAG, "fill suppression hook FAILED $cls: ${t.message}")
        }
    }

    /** 解析喉口锚点：优先 throatSignature（分号分隔多方法），回退旧 throatMethod 单个无参 public 方法。
     *  签名语法 `"name(Type,...);name(Type,...)"`（`Type` 可 simple name 别名或全限定；基本类型小写；
     *  空括号 `()` 表无参）。返回按序 Method 列表。解析失败抛 [IllegalArgumentException]。 */
    private fun parseThroatAnchors(sig: String?, fallback: String?, clazz: Class<*>, cl: ClassLoader): List<Method> {
        // For example, "drawFill(Canvas,Path); reset()" gives name drawFill with parameters
        // android.graphics.Canvas and android.graphics.Path, then reset with no parameters.
        // getMethod only finds public methods, which may be inherited.
        if (!sig.isNullOrBlank()) {
            val out = ArrayList<Method>()
            for (raw in sig.split(';')) {
                val part = raw.trim()
                if (part.isEmpty()) continue
                val lp = part.indexOf('(')
                // lp > 0 rejects an empty name such as "(int)", and the endsWith check rejects
                // text without a closing bracket, such as "foo".
                require(lp > 0 && part.endsWith(')')) { "bad anchor $part" }
                val name = part.substring(0, lp)
                val argsStr = part.substring(lp + 1, part.length - 1)
                val params = if (argsStr.isBlank()) emptyArray<Class<*>>()
                else argsStr.split(',').map { resolveParamType(it.trim(), cl) }.toTypedArray()
                out.add(clazz.getMethod(name, *params))
            }
            // A signature made only of semicolons or spaces fails here. It does not fall back to
            // throatMethod.
            require(out.isNotEmpty()) { "empty throat signature" }
            return out
        }
        // 兼容旧 throatMethod（单个无参 public 方法）
        if (!fallback.isNullOrBlank()) return listOf(clazz.getMethod(fallback))
        throw IllegalArgumentException("no throat anchor on ${clazz.name}")
    }

    /**
     * Only these simple names are expanded. Any other name, including array forms, goes to
     * hostForName exactly as written.
     */
    private val PARAM_TYPE_ALIASES: Map<String, String> = mapOf(
        "Canvas" to "android.graphics.Canvas",
        "Path" to "android.graphics.Path",
        "View" to "android.view.View",
        "Bitmap" to "android.graphics.Bitmap",
        "Paint" to "android.graphics.Paint",
        "Rect" to "android.graphics.Rect",
        "RectF" to "android.graphics.RectF",
        "Drawable" to "android.graphics.drawable.Drawable",
        "String" to "java.lang.String",
    )

    /**
     * Primitive names map to their TYPE classes, because Class.forName cannot load a name such as
     * "int".
     */
    private fun resolveParamType(name: String, cl: ClassLoader): Class<*> = when (name) {
        "int" -> Integer.TYPE
        "long" -> java.lang.Long.TYPE
        "float" -> java.lang.Float.TYPE
        "double" -> java.lang.Double.TYPE
        "boolean" -> java.lang.Boolean.TYPE
        "char" -> java.lang.Character.TYPE
        "byte" -> java.lang.Byte.TYPE
        "short" -> java.lang.Short.TYPE
        "void" -> java.lang.Void.TYPE
        else -> {
            val qualified = PARAM_TYPE_ALIASES[name] ?: name
            hostForName(qualified, cl)
        }
    }

    /** 挂 Activity#onResume：界面前台后对 decorView 安排一次扫描。 */
    private fun mountResumeScanHook(api: XposedInterface) {
        try {
            val clazz = Activity::class.java
            // getDeclaredMethod on Activity itself, so the base onResume is the method that gets
            // hooked.
            val onResume = clazz.getDeclaredMethod("onResume")
            api.hook(onResume).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept { chain ->
                val r = chain.proceed()
                try {
                    (chain.thisObject as? Activity)?.window?.decorView?.let { scheduleScan(it) }
                } catch (t: Throwable) { Lg.w(TAG, "resume scan schedule error", t) }
                // Hands back the original result unchanged.
                r
            }
            Lg.i(TAG, "mounted scan trigger: android.app.Activity#onResume")
        } catch (t: Throwable) { Lg.w(TAG, "Activity#onResume hook FAILED", t) }
    }

    /** 宿主背景变化信号：对其根视图安排一次扫描。 */
    internal fun onHostBackgroundSet(view: View) {
        // Drops the signal before install. In that state pageGlassEnabled would also return false.
        if (api == null) { logGuard("guard:onbg-api-null", "background signal dropped: engine not installed", true); return }
        // Scans from the top of the hierarchy, not from the view that changed.
        scheduleScan(view.rootView)
    }

    /** 立即对所有仍在窗口上的已知根视图重扫（仍受 pageGlassEnabled 门控）。 */
    @JvmStatic
    fun rescanNow() {
        // Does not go through scheduleScan, so the 500 ms throttle neither applies nor gets
        // updated. scan itself still checks the switch.
        ensureRuntimeHooks()
        // Roots whose view was collected or detached are left out.
        val roots = knownRoots.mapNotNull { it.get() }.filter { it.isAttachedToWindow }
        roots.forEach { r ->
            r.post { Looper.myQueue().addIdleHandler { try { if (r.isAttachedToWindow) scan(r) } catch (t: Throwable) { Lg.w(TAG, "rescan error", t) }; false } }
        }
        Lg.i(TAG, "rescanNow roots=${roots.size} entries=${GlassElementRegistry.load().size}")
        EngineLog.log("PageGlass", "rescanNow roots=${roots.size} entries=${GlassElementRegistry.load().size}")
    }

    /** 在主线程空闲时扫描 [root]；开关关闭或未过最小间隔时跳过。 */
    private fun scheduleScan(root: View) {
        // When the switch is off, the root is not even remembered for rescanNow.
        if (!pageGlassEnabled()) { logGuard("guard:scan-schedule-off", "scan skipped: switch off (root=${root.javaClass.simpleName})"); return }
        // Remembered before the throttle check, so a root dropped by the throttle can still be
        // reached by rescanNow.
        noteRoot(root)
        // 节流：连续触发时只扫一次
        val now = SystemClock.uptimeMillis()
        // The time is taken when the scan is scheduled, not when it runs. With scans scheduled at
        // 1000 and 1300, the second is dropped, and the next one passes from 1500.
        if (now - lastScanAtMs < SCAN_MIN_INTERVAL_MS) { logGuard("guard:scan-throttle", "scan skipped: min-interval throttle", true); return }
        lastScanAtMs = now
        root.post {
            // Scanning is deferred to idle time, so it does not compete with the frame that
            // triggered it. Returning false makes the handler run only once.
            Looper.myQueue().addIdleHandler {
                try {
                    if (root.isAttachedToWindow) scan(root)
                } catch (t: Throwable) {
                    Lg.w(TAG, "scan error", t)
                }
                false
            }
        }
    }

    private fun noteRoot(root: View) {
        // Cleared references are pruned first, so collected roots do not fill the eight slots.
        knownRoots.removeAll { it.get() == null }
        if (knownRoots.any { it.get() === root }) return
        // Keeps at most eight roots by evicting the oldest one.
        if (knownRoots.size >= 8) knownRoots.removeAt(0)
        knownRoots.add(WeakReference(root))
    }

    /** 遍历 [root] 子树，命中注册条目的视图挂页面状态；深度或命中数超限时截断。 */
    private fun scan(root: View) {
        if (!pageGlassEnabled()) { logGuard("guard:scan-off", "scan aborted: switch off (root=${root.javaClass.simpleName})"); return }
        noteRoot(root)
        // 注册表可能已变化：补挂新条目的桥/喉口 hook
        ensureRuntimeHooks()
        var hits = 0
        // Recursive walk. hits is shared, so once the cap is passed, every remaining visit returns
        // at once.
        fun walk(v: View, depth: Int) {
            // The return also skips the node's children. Because the check is hits >
            // MAX_SCAN_NODES, up to 3001 matches are handled.
            if (depth > MAX_SCAN_DEPTH || hits > MAX_SCAN_NODES) { logGuard("guard:scan-cap", "scan truncated depth=$depth hits=$hits", true); return }
            // The root itself is never matched, only its descendants.
            if (v !== root) {
                val entry = GlassElementRegistry.matchAnchor(v)
                if (entry != null) {
                    hits++
                    ensurePageState(v, entry)
                } else {
                    // 未命中：记录可能的候选视图，便于补注册
                    maybeLogCandidate(v)
                }
            }
            // Children of a matched view are still walked, so nested matches each get their own
            // state.
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
            }
        }
        walk(root, 0)
        logPageDiag("page-scan", "scan root=${root.javaClass.simpleName} hits=$hits states=${states.size}", 10_000L)
        EngineLog.log("PageGlass", "scan root=${root.javaClass.simpleName} hits=$hits states=${states.size}")
    }

    /** 候选诊断：未命中但带渐变/矢量/非透明纯色背景且短边够大的视图记日志。 */
    private fun maybeLogCandidate(v: View) {
        // Views that have not been laid out are never candidates.
        if (v.width <= 0 || v.height <= 0) return
        val bg = try { v.background } catch (_: Throwable) { null } ?: return
        val d = unwrapInset(bg)
        if (!(d is GradientDrawable || d is VectorDrawable || (d is ColorDrawable && d.alpha > 0))) return
        // With density 2.75 the short edge must be at least 24 × 2.75 = 66 px.
        if (Math.min(v.width, v.height) < MIN_SHORT_EDGE_DP * v.resources.displayMetrics.density) return
        logPageDiag("page-candidate:${v.javaClass.name}",
            "page-candidate ${v.javaClass.name} ${v.width}x${v.height}", 30_000L)
    }

    /**
     * Unwraps at most four nested InsetDrawables. An inset without an inner drawable stops the
     * loop at that inset.
     */
    private fun unwrapInset(d: Drawable): Drawable {
        var cur = d
        var budget = 4
        while (cur is InsetDrawable && budget-- > 0) {
            cur = cur.drawable ?: break
        }
        return cur
    }

    /** 节流诊断：同 key 在 [GUARD_THROTTLE_MS] 内只输出一次；verbose 时以 d 级输出，否则 i 级。 */
    private fun logGuard(key: String, msg: String, verbose: Boolean = false) {
        val now = SystemClock.uptimeMillis()
        // A missing key counts as 0. diagAtMs is shared with logPageDiag, and the key prefixes
        // keep the two apart.
        if (now - (diagAtMs[key] ?: 0L) < GUARD_THROTTLE_MS) return
        diagAtMs[key] = now
        // Above 256 keys the whole map is cleared, which resets every throttle, so messages may
        // repeat right away.
        if (diagAtMs.size > 256) diagAtMs.clear()
        if (verbose) Lg.d(TAG, "[$key] $msg") else Lg.i(TAG, "[$key] $msg")
    }

    /** 节流诊断：同 key 在 [windowMs] 内只输出一次。 */
    private fun logPageDiag(key: String, msg: String, windowMs: Long) {
        val now = SystemClock.uptimeMillis()
        if (now - (diagAtMs[key] ?: 0L) < windowMs) return
        diagAtMs[key] = now
        // Same cap and reset as in logGuard, because the map is shared.
        if (diagAtMs.size > 256) diagAtMs.clear()
        Lg.i(TAG, "[$key] $msg")
    }

    /** 给页面 view 挂好 preDraw 同步 / 更新 entry。 */
    private fun ensurePageState(view: View, entry: GlassElementEntry) {
        // A rescan that hits a known view replaces its entry but keeps its flags and instance.
        val existing = states[view]
        if (existing != null) {
            existing.entry = entry   // 规则热更：最新 entry 接管
            // Removing before adding leaves exactly one registration on the view's current
            // observer, even if the listener was already there.
            runCatching { view.viewTreeObserver.removeOnPreDrawListener(existing.listener) }
            runCatching { view.viewTreeObserver.addOnPreDrawListener(existing.listener) }
                .onFailure { Lg.w(TAG, "page preDraw re-add failed", it) }
            return
        }
        val s = PageGlassState(view, entry)
        // Weak keys let the state go once the view is collected.
        states[view] = s
        runCatching { view.viewTreeObserver.addOnPreDrawListener(s.listener) }
            .onFailure { Lg.w(TAG, "page preDraw add failed", it) }
        Lg.i(TAG, "page element matched [${entry.mountType}] view=${view.javaClass.name} label=${entry.label}")
        EngineLog.log("PageGlass", "matched [${entry.mountType}] view=${view.javaClass.name} label=${entry.label}")
    }

    /** 每帧绘制前同步：开关与 entry 决定应用/恢复；已应用时尺寸变化刷新 uniform。 */
    private fun syncPageGlass(view: View) {
        // Only views registered through ensurePageState have a state.
        val s = states[view] ?: run { logGuard("guard:state-missing", "preDraw sync skip: state missing view=${view.javaClass.name}", true); return }
        if (s.compileFailed) { logGuard("guard:compile-stopped:${view.javaClass.name}", "preDraw skip: compile failed view=${view.javaClass.name}"); return }
        // sf 渲染模式下页面玻璃关闭
        if (SfGlassChannel.renderMode(api) == "sf") {
            if (s.applied) restorePageGlass(view, s)
            logOnce("sf-gate:page", "sf mode: page glass off (mode=sf entry=syncPageGlass)")
            return
        }
        // The view is matched again every frame, so registry edits take effect without a rescan.
        val entry = GlassElementRegistry.matchAnchor(view)
        val enabled = pageGlassEnabled()
        if (!enabled) {
            if (s.applied) { restorePageGlass(view, s); return }
            logGuard("guard:sync-switch-off:${view.javaClass.name}", "sync idle: switch off view=${view.javaClass.name} (not applied)")
            return
        }
        if (entry == null) {
            if (s.applied) { restorePageGlass(view, s); return }
            logGuard("guard:anchor-lost:${view.javaClass.name}", "sync idle: anchor unmatched view=${view.javaClass.name} (entry removed/disabled/resized)")
            return
        }
        // The newest matching entry replaces the stored one before the corner is resolved.
        s.entry = entry
        val w = view.width
        val h = view.height
        // 尺寸未就绪（≤1px）时等待
        if (w <= 1 || h <= 1) { logGuard("guard:size-not-ready:${view.javaClass.name}", "sync wait: size not ready view=${view.javaClass.name} ${w}x${h}"); return }
        if (s.applied) {
            // 尺寸变化 → 刷 uniform
            if (w != s.lastW || h != s.lastH) {
                // The corner is resolved again only when the size changes.
                val (corner, _) = resolveCorner(view, s.entry)
                // A null instance counts as failure. The size is recorded even on failure, so the
                // next attempt happens only on another size change.
                val ok = s.instance?.update(w, h, corner) ?: false
                s.lastW = w; s.lastH = h
                if (ok) {
                    // Sets the effect again after the uniform change. ok being true implies the
                    // instance is non-null.
                    AppGlassHook.applyGlassEffect(view, s.instance!!.effect)
                    logPageDiag("page-uniform:${view.javaClass.name}", "page glass uniform-update ${w}x$h corner=$corner", 2000)
                    EngineLog.log("PageGlass", "uniform-update view=${view.javaClass.name} ${w}x$h")
                }
            }
            return
        }
        // Reached only when the switch is on, an entry matches, the size is ready and glass is not
        // applied, which covers the first apply and each re-apply after a restore.
        applyPageGlass(view, s)
    }

    /** 应用页面玻璃效果；shader 编译失败时标记并退回 decor。 */
    private fun applyPageGlass(view: View, s: PageGlassState) {
        // A 侧挂载点未解析 → 跳过
        if (AppGlassHook.glassSetBgMethod() == null) {
            // The state is not marked failed, so each later preDraw checks again.
            logGuard("guard:setbg-null", "apply skipped: A-family mount point unresolved view=${view.javaClass.name}")
            return
        }
        val (corner, src) = resolveCorner(view, s.entry)
        var compiled: AppGlassBackdropShader.Instance? = null
        try {
            // After a restore the old instance is reused and only resized.
            val reused = s.instance
            if (reused != null) {
                reused.update(view.width, view.height, corner)
                compiled = reused
            } else {
                // A null result counts as failure, the same as an exception.
                compiled = AppGlassBackdropShader.createInstance(view.width, view.height, corner, /*cornerIsConic=*/true)
                if (compiled != null) s.instance = compiled
            }
        } catch (t: Throwable) {
            // The error is recorded and compiled stays null, which leads into the fallback below.
            // This happens even on the reuse path, since compiled is assigned only after update
            // returns.
            AppGlassHook.noteGlassCompileError(t)
        }
        if (compiled == null) {
            // Permanent for this state, see compileFailed.
            s.compileFailed = true
            Lg.w(TAG, "page glass compile failed, decor fallback view=${view.javaClass.name} error=${AppGlassHook.lastGlassCompileError}")
            AppGlassHook.ensureBDecor(view)
            return
        }
        val applied = AppGlassHook.applyGlassEffect(view, compiled.effect)
        // applied stays false, so the next preDraw tries again.
        if (!applied) {
            logGuard("guard:apply-failed:${view.javaClass.name}", "applyGlassEffect failed view=${view.javaClass.name} (detail in AppGlass log)")
            return
        }
        s.applied = true
        // Recording the size keeps the next frame from running a needless uniform update.
        s.lastW = view.width; s.lastH = view.height
        AppGlassHook.registerElement(view, view.javaClass.name, s.entry.mountType)
        EngineLog.log("PageGlass", "applied [${s.entry.mountType}] view=${view.javaClass.name} ${view.width}x${view.height} corner=$corner[$src] label=${s.entry.label}")
        if (!s.logged) {
            s.logged = true
            Lg.i(TAG, "page glass applied [${s.entry.mountType}] view=${view.javaClass.name} ${view.width}x${view.height} corner=$corner[$src] label=${s.entry.label}")
        }
    }

    /** 圆角优先级：
     *  1. entry.overrides — cornerRadius(px) 或 cornerRadiusDp
     *  2. view outline 半径（>0 且不超过短边）
     *  3. 背景 GradientDrawable 圆角
     *  4. DEFAULT_CORNER_DP */
    internal fun resolveCorner(view: View, entry: GlassElementEntry): Pair<Float, String> {
        // Pixels win over dp when both keys are present.
        entry.overrides["cornerRadius"]?.let { return it to "overrides" }
        // For example, 16 dp at density 3 gives 48 px.
        entry.overrides["cornerRadiusDp"]?.let { return it * view.resources.displayMetrics.density to "overrides" }
        try {
            val out = Outline()
            // A null outlineProvider throws here. The catch then moves on to the drawable chain.
            view.outlineProvider.getOutline(view, out)
            val r = out.radius
            // A radius is accepted only if it is positive and no larger than the short edge.
            if (r > 0f && r <= Math.min(view.width, view.height)) return r to "outline"
        } catch (_: Throwable) { /* outline 不可用 → drawable 链 */ }
        drawableCorner(view)?.let { return it to "drawable" }
        // For example, 28 dp at density 3 gives 84 px.
        return DEFAULT_CORNER_DP * view.resources.displayMetrics.density to "default"
    }

    /** 从 view background 取圆角（GradientDrawable cornerRadii 最大值 / cornerRadius）。 */
    private fun drawableCorner(view: View): Float? {
        val bg = try { view.background } catch (_: Throwable) { null } ?: return null
        val d = unwrapInset(bg)
        if (d is GradientDrawable) {
            val radii = try { d.cornerRadii } catch (_: Throwable) { null }
            // GradientDrawable reports radii as x/y pairs for each corner. The largest value is
            // used, and cornerRadius is tried if the array is missing or all zeros.
            if (radii != null) (radii.maxOrNull() ?: 0f).takeIf { it > 0f }?.let { return it }
            val cr = try { d.cornerRadius } catch (_: Throwable) { 0f }
            if (cr > 0f) return cr
        }
        return null
    }

    /** view 已被本引擎应用时，按当前尺寸刷新 uniform 并返回效果；否则 null。 */
    internal fun freshGlassEffect(view: View): RenderEffect? {
        // Shares the instance that syncPageGlass uses, so callers get the same RenderEffect
        // object.
        val s = states[view] ?: return null
        if (!s.applied) return null
        val inst = s.instance ?: return null
        // Updates on every call, whether or not the size changed. lastW and lastH are left as they
        // are.
        inst.update(view.width, view.height, resolveCorner(view, s.entry).first)
        return inst.effect
    }

    /** 恢复走 AppGlassHook 公共接口，确保两侧操作同一宿主效果状态。 */
    private fun restorePageGlass(view: View, s: PageGlassState) {
        if (!s.applied) { logGuard("guard:restore-idle", "restore no-op: not applied view=${view.javaClass.name}", true); return }
        // Only the host effect is removed. The instance is kept so a later apply can reuse it.
        AppGlassHook.restoreHostEffect(view)
        s.applied = false
        // Logged once per view class, not once per restore.
        logOnce("page-restore:${view.javaClass.name}", "page glass restored view=${view.javaClass.name} (switch off or entry gone)")
        EngineLog.log("PageGlass", "restored view=${view.javaClass.name} label=${s.entry.label}")
    }

    /** view 当前是否已被本引擎应用页面玻璃。 */
    internal fun isApplied(view: View): Boolean = states[view]?.applied == true

    /** 开关组合：有效 = 总开关(element_glass_enable) OR 后向兼容旧 per-app 键。结果缓存 [SWITCH_TTL_MS]。 */
    internal fun pageGlassEnabled(): Boolean {
        // Returns false without caching until install has run.
        val a = api ?: run { logGuard("guard:engine-api-null", "pageGlassEnabled false: engine not installed", true); return false }
        val now = SystemClock.uptimeMillis()
        // The TTL check is strictly greater. After a read at t=1000, calls return the cached value
        // through t=1500, and the first call after that reads again.
        if (now - cachedSwitchAtMs > SWITCH_TTL_MS) {
            // The timestamp is set before the read, so a failing read is not repeated on every
            // call within the TTL.
            cachedSwitchAtMs = now
            val prev = cachedSwitch
            cachedSwitch = runCatching {
                val prefs = Prefs.read(a)
                val general = prefs.getBoolean("element_glass_enable", false)
                // Without a compat key, only the general switch decides.
                val compat = compatSwitchKey?.let { prefs.getBoolean(it, compatSwitchDefault) } ?: false
                general || compat
            }.getOrElse { Lg.w(TAG, "prefs read element glass switch failed, default false", it); false }
            val firstRead = !switchLogged
            switchLogged = true
            // Logs only on a change or on the first read, not on every refresh.
            if (cachedSwitch != prev || firstRead) {
                Lg.i(TAG, "switch element_glass=$cachedSwitch (compat=$compatSwitchKey)")
            }
        }
        return cachedSwitch
    }

    /** 同 key 仅首次输出 i 级。 */
    private fun logOnce(key: String, msg: String) {
        if (!loggedKeys.add(key)) return
        // Above 512 keys the set is cleared, so messages that were already logged can appear once
        // more.
        if (loggedKeys.size > 512) loggedKeys.clear()
        Lg.i(TAG, msg)
    }

    /** 优先用给定 loader 查找类，找不到时回退默认 loader。 */
    private fun hostForName(name: String, cl: ClassLoader?): Class<*> {
        // Loads without initializing the class. Only ClassNotFoundException falls through to the
        // default loader.
        if (cl != null) {
            try { return Class.forName(name, false, cl) } catch (_: ClassNotFoundException) {}
        }
        // The one-argument form uses the loader of this engine's own class and does initialize the
        // class.
        return Class.forName(name)
    }

}
