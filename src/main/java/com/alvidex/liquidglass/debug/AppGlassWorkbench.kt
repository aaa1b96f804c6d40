/*
 * Shows a debug overlay over the resumed Activity's decor view while the element_glass_enable
 * preference is on. In it the user draws a box around every visible view, picks one, edits how it
 * should be mounted and suppressed, and appends the result to GlassElementRegistry. A hook on
 * Activity#onResume keeps the latest Activity in a weak reference. A self-rescheduling 500 ms
 * main-thread tick calls syncAttachment, which builds the overlay once and then either moves it
 * into that Activity's decor view or removes it. The panel buttons drive scanAndMark, and tapping
 * a box in BoxLayer calls onBoxPicked, which stores a snapshot in the selected* fields.
 * freezeSelected turns that snapshot into a GlassElementEntry, then asks PageGlassEngine to rescan
 * through reflection.
 */
package com.alvidex.liquidglass.debug

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.alvidex.liquidglass.config.GlassElementEntry
import com.alvidex.liquidglass.config.GlassElementRegistry
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * 玻璃元素固化工作台：受设置项「element_glass_enable」开关控制的悬浮层。
 *
 * 写入 GlassElementRegistry 的一条 GlassElementEntry 含：
 *  - label                 工作台内显示的固化名（可编辑，默认取类的 simpleName）
 *  - anchorClassName       选中 view 的运行时类名
 *  - anchorViewId/anchorIdPackage  选中 view 的 R.id 快照（无 id 或不可解析时为空）
 *  - anchorParentChain     父链快照（最多 3 层类名）
 *  - anchorSizeMinW/MaxW/MinH/MaxH  尺寸命中范围：当前尺寸 ±SIZE_TOLERANCE
 *  - mountType             BACKGROUND / DRAW_HOOK / THROAT
 *  - suppressMode          NONE / THROAT / FULL
 *  - throatClass/throatMethod/throatSignature  三个文本框的内容（留空 = null）
 *  - presetKey             固定为 "default"
 *  - overrides = {}        空
 *  - enabled = true        默认启用
 *
 * 工作台 UI 流程（Scan → Pick → Edit → Freeze）：
 *  Scan    扫描当前 Activity 的 decorView（深度≤8,节点≤2000,跳过自身浮层与不可见 view）
 *  Pick    撒框 BoxLayer，点框 → 解析类名 / id / 父链 / 尺寸 / 背景 / onDraw → 预填编辑区
 *  Edit    label / mountType / suppressMode（命中 HighlightShadow 默认 THROAT，其它默认 NONE）/ 三个文本框
 *  Freeze  「固化」按钮 → 调 GlassElementRegistry.append
 *
 * append 成功后反射触发一次 PageGlassEngine.rescanNow。
 */
object AppGlassWorkbench {

    private const val TAG = "AppGlassWorkbench"

    // ===== 框颜色与扫描限制 =====
    private const val COLOR_BOX_FIXED = 0xFF00E676.toInt()      // 绿 = 已固化（matchFixed=true）
    private const val COLOR_BOX_GRAY = 0x4DFFFFFF              // 半透明白 = 普通 view
    private const val COLOR_BOX_SELECTED = 0xFF00E5FF.toInt()   // 青 = 当前选中
    /**
     * Caps for one scan: the walk stops adding boxes once 2000 views are collected and never goes
     * past depth 8, where the decor view's direct children are depth 1.
     */
    private const val MAX_SCAN_NODES = 2000
    private const val MAX_SCAN_DEPTH = 8
    /**
     * Fraction applied in both directions to the picked view's size at freeze time; a 200 px wide
     * view gets a width range of 140 to 260 px.
     */
    private const val SIZE_TOLERANCE = 0.30f
    /**
     * Number of ancestor class names stored in the parent chain, nearest parent first.
     */
    private const val PARENT_CHAIN_LEVELS = 3

    /**
     * These strings serve both as RadioButton tags and as the values written to mountType and
     * suppressMode. Each button's id is the string's hashCode, so checkRadio and radioValue rely
     * on tag and id staying in step.
     */
    private const val MOUNT_BACKGROUND = "BACKGROUND"
    private const val MOUNT_DRAW_HOOK = "DRAW_HOOK"
    private const val MOUNT_THROAT = "THROAT"
    private const val SUPPRESS_NONE = "NONE"
    private const val SUPPRESS_THROAT = "THROAT"
    private const val SUPPRESS_FULL = "FULL"

    /** 固化条目使用的布局预设 key。 */
    private const val DEFAULT_PRESET_KEY = "default"

    /** 类名含 HighlightShadow 时预填的咽喉类 / 方法 / 签名。 */
    private const val THROAT_CLASS_DEFAULT = "tc.u"
    private const val THROAT_METHOD_DEFAULT = "c"
    private const val THROAT_SIGNATURE_DEFAULT = "c(Canvas,Path,float)"

    // ===== live 句柄（API + 当前宿主 Activity + 浮层树）=====
    private var api: XposedInterface? = null
    private var packageName: String = ""
    /**
     * Held weakly so the workbench does not keep a finished Activity alive; it is replaced on
     * every onResume and read by syncAttachment.
     */
    private var currentActivity: WeakReference<Activity?> = WeakReference(null)
    /**
     * Built once by buildLayer and then moved between decor views rather than rebuilt. scanAndMark
     * and toast treat its current parent as the decor view.
     */
    private var rootLayer: FrameLayout? = null
    private var boxLayer: BoxLayer? = null
    private var handleView: TextView? = null
    private var panelScroll: ScrollView? = null
    private var panelContent: LinearLayout? = null
    private var infoText: TextView? = null
    private var labelInput: EditText? = null
    private var mountGroup: RadioGroup? = null
    private var suppressGroup: RadioGroup? = null
    private var throatClassInput: EditText? = null
    private var throatMethodInput: EditText? = null
    private var throatSigInput: EditText? = null
    private var listContainer: LinearLayout? = null

    /** 当前选中的 view 的运行态快照（供固化时复原）。 */
    private var selectedView: WeakReference<View?> = WeakReference(null)
    /**
     * Resource id name, id package and parent chain captured by onBoxPicked for the last picked
     * view. The clear button resets only selectedView, which is enough to make freezeSelected
     * refuse to run.
     */
    private var selectedIdEntry: String? = null
    private var selectedIdPkg: String? = null
    private var selectedChain: List<String> = emptyList()

    /**
     * started gates the one-time startup and the tick loop, and hooksMounted limits the onResume
     * hook to one install. Neither flag is reset anywhere in this object.
     */
    private var started = false
    private var hooksMounted = false

    /**
     * May be called repeatedly: api and packageName are refreshed on every call, but the hook and
     * the first tick are set up only on the first call.
     */
    fun ensureStarted(api: XposedInterface, packageName: String) {
        this.api = api
        this.packageName = packageName
        if (started) return
        started = true
        Lg.i(TAG, "workbench started in $packageName")
        mountActivityResumeHook(api)
        // 周期调 syncAttachment 维持浮层挂载态
        mainHandler.postDelayed(tickRunnable, SWITCH_TTL_MS)
    }

    /**
     * Returns the overlay root, which stays null until syncAttachment has built it.
     */
    fun layerView(): View? = rootLayer

    // ===== 生命周期：Activity#onResume 钩子 =====

    private fun mountActivityResumeHook(api: XposedInterface) {
        if (hooksMounted) return
        hooksMounted = true
        try {
            // Taken from Activity itself, so the hook fires whenever the base onResume runs, which
            // includes subclasses calling super.onResume().
            val m = Activity::class.java.getDeclaredMethod("onResume")
            api.hook(m).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val r = chain.proceed()
                    try {
                        val self = chain.thisObject as? Activity
                        if (self != null) {
                            currentActivity = WeakReference(self)
                            // Posted rather than called inline, so the overlay is attached from
                            // the main looper after onResume has returned.
                            mainHandler.post { syncAttachment() }
                        }
                    } catch (e: Throwable) {
                        Lg.w(TAG, "resume attach error", e)
                    }
                    r
                }
            Lg.i(TAG, "mounted resume trigger: android.app.Activity#onResume")
        } catch (e: Throwable) {
            // If the hook cannot be installed, the tick loop still runs but currentActivity stays
            // empty, so syncAttachment only ever detaches.
            Lg.w(TAG, "Activity#onResume hook FAILED", e)
        }
    }

    // ===== 设置开关 → 浮层显隐 =====

    private const val SWITCH_TTL_MS = 500L
    /**
     * Main-looper handler shared by the tick loop and the resume hook's post.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Reposts itself every SWITCH_TTL_MS while started, so flipping the preference shows or hides
     * the overlay within about half a second without any change listener.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            if (!started) return
            syncAttachment()
            mainHandler.postDelayed(this, SWITCH_TTL_MS)
        }
    }

    private fun switchOn(): Boolean {
        val a = api ?: return false
        // Any failure while reading Prefs counts as off, which makes syncAttachment detach the
        // overlay.
        return try { Prefs.read(a).getBoolean("element_glass_enable", false) } catch (e: Throwable) { false }
    }

    /**
     * Idempotent. With the switch on and a live decor view, it builds the layer if needed and
     * reattaches it only when its parent is a different view, first removing it from the old
     * parent because a view can have just one parent. Otherwise it detaches. Once the state is
     * settled, each tick therefore does no view changes.
     */
    private fun syncAttachment() {
        val act = currentActivity.get()
        // Null when the Activity has been collected or has no window yet; in that case the overlay
        // is detached.
        val deco = act?.window?.decorView as? ViewGroup
        if (switchOn() && deco != null) {
            buildLayer(deco.context)
            val layer = rootLayer ?: return
            if (layer.parent !== deco) {
                (layer.parent as? ViewGroup)?.removeView(layer)
                deco.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                Lg.i(TAG, "layer attached to ${deco.javaClass.name}")
            }
        } else {
            detachLayer()
        }
    }

    /**
     * Keeps rootLayer and every panel widget, so a later reattach restores the same boxes and edit
     * fields.
     */
    private fun detachLayer() {
        val layer = rootLayer ?: return
        val parent = layer.parent as? ViewGroup
        if (parent != null) {
            parent.removeView(layer)
            Lg.i(TAG, "layer detached")
        }
    }

    // ===== 浮层构建 =====

    private fun buildLayer(ctx: Context) {
        // Runs once. Later calls with another Activity's context return early, so every overlay
        // view keeps the context of the first decor view it was built for.
        if (rootLayer != null) return
        val dpPx = ctx.resources.displayMetrics.density
        // Converts dp to px, rounding to nearest: at density 2.625, 10 dp gives 26.25 + 0.5 =
        // 26.75, which truncates to 26 px.
        val dp: (Float) -> Int = { v -> (v * dpPx + 0.5f).toInt() }

        val layer = FrameLayout(ctx).apply {
            // The root takes no touches itself; touches reach the app unless a child view such as
            // a visible BoxLayer, the panel or the handle takes them.
            isClickable = false
            isFocusable = false
        }

        // 框层（撒在最下层）
        val box = BoxLayer(ctx).apply { visibility = View.GONE }
        // Starts GONE and becomes visible only after a scan, so until then it does not cover the
        // screen with a touch-consuming layer.
        boxLayer = box

        // 控制面板（底部抽屉）
        val panel = buildPanel(ctx, dp)
        panelScroll = panel

        // 浮动把手（左上角 LG 圆角块）
        val handle = TextView(ctx).apply {
            text = "LG"
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(16f).toFloat()
                setColor(0xCC1A1A1A.toInt())
            }
            setPadding(dp(10f), dp(10f), dp(10f), dp(10f))
        }
        handleView = handle

        // Drag state shared across the handle's touch events: dx and dy hold the raw finger
        // position at ACTION_DOWN, and ox and oy hold the handle's position at that moment.
        var dx = 0f; var dy = 0f; var ox = 0f; var oy = 0f; var dragging = false
        val slop = dp(8f).toFloat()
        handle.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                // Returning true for DOWN is what makes the handle receive the following MOVE and
                // UP events.
                MotionEvent.ACTION_DOWN -> { dx = e.rawX; dy = e.rawY; ox = v.x; oy = v.y; dragging = true; true }
                MotionEvent.ACTION_MOVE -> {
                    if (dragging) {
                        // New position = start position + raw finger offset. rawX and rawY are
                        // screen coordinates, so moving the handle itself does not skew the delta.
                        val nx = ox + (e.rawX - dx); val ny = oy + (e.rawY - dy)
                        val p = v.parent as? View
                        // Clamps the handle inside its parent: x runs from 0 to parent width minus
                        // handle width, and y is clamped the same way.
                        v.x = nx.coerceIn(0f, if (p != null) (p.width - v.width).toFloat() else nx)
                        v.y = ny.coerceIn(0f, if (p != null) (p.height - v.height).toFloat() else ny)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    dragging = false
                    // A release within slop of the press point on both axes counts as a tap and
                    // toggles the panel. For example, at density 3 the slop is 24 px, so a 20 px
                    // wobble still counts as a tap.
                    if (kotlin.math.abs(e.rawX - dx) < slop && kotlin.math.abs(e.rawY - dy) < slop) togglePanel(panel)
                    true
                }
                MotionEvent.ACTION_CANCEL -> { dragging = false; true }
                else -> false
            }
        }

        // Children stack in add order: boxes at the bottom, then the 320 dp bottom panel, then the
        // handle on top, so the panel and handle stay reachable over the boxes.
        layer.addView(box, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        layer.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dp(320f), Gravity.BOTTOM))
        layer.addView(handle, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            setMargins(dp(12f), dp(80f), 0, 0)
        })
        // The panel starts hidden and opens only when the handle is tapped.
        panel.visibility = View.GONE

        rootLayer = layer
    }

    /**
     * Builds the panel content from top to bottom and stores the input widgets in the object's
     * fields, which onBoxPicked fills and freezeSelected reads.
     */
    private fun buildPanel(ctx: Context, dp: (Float) -> Int): ScrollView {
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(12f).toFloat()
                setColor(0xF01A1A1A.toInt())
            }
        }
        panelContent = content

        // 标题
        content.addView(TextView(ctx).apply {
            text = "点选固化工作台"
            textSize = 14f
            setTextColor(Color.WHITE)
        })

        // 操作行：扫描 / 清框 / 刷新列表
        content.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Button(ctx).apply {
                text = "扫描"
                setOnClickListener { scanAndMark() }
            })
            addView(Button(ctx).apply {
                text = "清框"
                setOnClickListener {
                    boxLayer?.clear()
                    // Dropping the selection makes the next freeze ask for a new pick. The id and
                    // chain snapshots remain until the next pick overwrites them.
                    selectedView = WeakReference(null); infoText?.text = ""
                }
            })
            addView(Button(ctx).apply { text = "刷新列表"; setOnClickListener { refreshFrozenList() } })
        })

        // info
        infoText = TextView(ctx).apply {
            textSize = 11f
            setTextColor(0xFFB0B0B0.toInt())
            text = "点框选择控件"
        }
        content.addView(infoText, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6f) })

        // 编辑区
        content.addView(sectionLabel(ctx, "固化参数", dp))
        // Prefilled with the picked class's simpleName; a blank value falls back to simpleName
        // again at freeze time.
        labelInput = EditText(ctx).apply { hint = "元素名（label）"; inputType = InputType.TYPE_CLASS_TEXT; textSize = 13f }
        content.addView(labelInput)

        // mount 单选
        mountGroup = RadioGroup(ctx).apply {
            orientation = RadioGroup.HORIZONTAL
            for ((t, l) in listOf(MOUNT_BACKGROUND to "背景", MOUNT_DRAW_HOOK to "自绘hook", MOUNT_THROAT to "咽喉")) {
                addView(RadioButton(ctx).apply {
                    // The tag holds the value to persist and the id is its hashCode, so checkRadio
                    // can select a button by value. The suppress group also has a "THROAT" button
                    // with the same id, and both helpers only ever search within one group.
                    text = l; id = t.hashCode(); tag = t; textSize = 12f; setTextColor(Color.WHITE)
                })
            }
        }
        content.addView(mountGroup)

        // suppress 单选
        suppressGroup = RadioGroup(ctx).apply {
            orientation = RadioGroup.HORIZONTAL
            for ((t, l) in listOf(SUPPRESS_NONE to "不抑制", SUPPRESS_THROAT to "咽喉抑制", SUPPRESS_FULL to "全抑制")) {
                addView(RadioButton(ctx).apply {
                    text = l; id = t.hashCode(); tag = t; textSize = 12f; setTextColor(Color.WHITE)
                })
            }
        }
        content.addView(suppressGroup)

        // throat 三件套
        content.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // Free-form text; freezeSelected trims each field and stores null when it is empty.
            throatClassInput = EditText(ctx).apply { hint = "咽喉类"; textSize = 12f }
            throatMethodInput = EditText(ctx).apply { hint = "方法"; textSize = 12f }
            throatSigInput = EditText(ctx).apply { hint = "签名"; textSize = 12f }
            addView(throatClassInput, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f))
            addView(throatMethodInput, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f))
            addView(throatSigInput, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f))
        })

        // 操作
        content.addView(Button(ctx).apply {
            text = "固化（写入并生效）"
            setOnClickListener { freezeSelected() }
        })

        // 已固化列表
        content.addView(sectionLabel(ctx, "已固化列表", dp))
        listContainer = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        content.addView(listContainer)

        // 底部提示
        content.addView(TextView(ctx).apply {
            text = "本工作台只在已加入名单的应用内显示；添加应用在模块设置页"
            textSize = 10f
            setTextColor(0xFF777777.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(8f), 0, 0)
        })

        // isFillViewport stretches shorter content to the fixed 320 dp panel height; longer
        // content scrolls.
        return ScrollView(ctx).apply {
            isFillViewport = true
            addView(content)
        }.also { panelScroll = it; panelContent = content }
    }

    private fun sectionLabel(ctx: Context, text: String, dp: (Float) -> Int): TextView {
        return TextView(ctx).apply {
            this.text = text
            textSize = 12f
            setTextColor(0xFF80CBC4.toInt())
            setPadding(0, dp(8f), 0, dp(2f))
        }
    }

    /**
     * Opening the panel reloads the frozen list, so it shows registry changes made since it was
     * last open.
     */
    private fun togglePanel(p: View) {
        if (p.visibility == View.VISIBLE) p.visibility = View.GONE
        else { p.visibility = View.VISIBLE; refreshFrozenList() }
    }

    // ===== 扫描 + 撒框 =====

    private fun scanAndMark() {
        // Needs the overlay to be attached, because its parent is taken as the decor view; a
        // detached overlay makes the scan a no-op.
        val decorView = (rootLayer?.parent as? ViewGroup) ?: return
        val self = rootLayer
        val rects = ArrayList<RectF>()
        val views = ArrayList<View>()
        var colored = 0
        // Walks from the decor view's children at depth 1, so the decor view itself gets no box.
        for (i in 0 until decorView.childCount) {
            val c = decorView.getChildAt(i)
            colored += scanAndMarkWalk(views, self, decorView, rects, c, 1)
        }
        // Replaces any earlier scan. BoxLayer works out its own per-view frozen flags from the
        // collected views.
        boxLayer?.setTargets(views, rects, colored)
        boxLayer?.visibility = View.VISIBLE
        infoText?.text = "扫描完成：${views.size} 框（绿=${colored}），点框选择"
        Lg.i(TAG, "scan done nodes=${views.size} fixed=$colored")
    }

    /**
     * Pre-order walk: a node's box is added before its children's boxes, so views and rects share
     * indices and deeper views come later in both lists. Returns how many of the added nodes the
     * registry already matches.
     */
    private fun scanAndMarkWalk(
        views: ArrayList<View>,
        self: View?,
        decorView: ViewGroup,
        rects: ArrayList<RectF>,
        node: View,
        depth: Int
    ): Int {
        // Checked on entry, so at most MAX_SCAN_NODES boxes are collected; once the limit is
        // reached, every remaining call returns 0 without looking at its subtree.
        if (depth > MAX_SCAN_DEPTH) return 0
        if (views.size >= MAX_SCAN_NODES) return 0
        // The overlay is skipped by identity. Hidden or zero-size views are skipped together with
        // their whole subtree, because their children are never visited.
        if (node === self) return 0
        if (!node.isShown || node.width <= 0 || node.height <= 0) return 0

        // Both positions are on-screen coordinates, so subtracting the decor view's origin gives
        // coordinates relative to the decor view, the same space BoxLayer draws in while it fills
        // the overlay at the decor origin. Example: a view at screen (40, 300) under a decor at
        // (0, 0) gets the box (40, 300) to (40+w, 300+h).
        val loc = IntArray(2); node.getLocationOnScreen(loc)
        val dLoc = IntArray(2); decorView.getLocationOnScreen(dLoc)
        val x = loc[0] - dLoc[0]; val y = loc[1] - dLoc[1]
        rects += RectF(x.toFloat(), y.toFloat(), (x + node.width).toFloat(), (y + node.height).toFloat())
        views += node

        // Counts 1 if the registry already matches this node, then adds the counts from its
        // children.
        var n = if (matchFixed(node)) 1 else 0

        if (node is ViewGroup) {
            for (i in 0 until node.childCount) {
                n += scanAndMarkWalk(views, self, decorView, rects, node.getChildAt(i), depth + 1)
            }
        }
        return n
    }

    /** 判定 view 是否已被固化（registry 查询失败时视为未固化）。 */
    private fun matchFixed(view: View): Boolean {
        return try {
            GlassElementRegistry.matchAnchor(view) != null
        } catch (e: Throwable) { false }
    }

    // ===== 框点击选择 → 解析控件 + 预填编辑区 =====

    private fun onBoxPicked(idx: Int) {
        // idx indexes the lists from the last scan, so it maps straight to the tapped view; an
        // index out of range yields null and changes nothing.
        val view = boxLayer?.viewAt(idx) ?: return
        selectedView = WeakReference(view)

        val cls = view.javaClass
        val sb = StringBuilder()
        sb.append("类: ").append(cls.name).append('\n')
        var entry: String? = null
        var pkg: String? = null
        // Resource names are looked up only for a real id; when the lookups throw, the info line
        // shows the id as hex instead.
        if (view.id != View.NO_ID) {
            try {
                entry = view.resources.getResourceEntryName(view.id)
                pkg = view.resources.getResourcePackageName(view.id)
                sb.append("id: ").append(entry).append(" @").append(pkg).append('\n')
            } catch (e: Throwable) {
                // 包名解析失败时保留已解析的 entry 名
                sb.append("id: 0x").append(Integer.toHexString(view.id)).append("（不可解析）\n")
            }
        } else {
            sb.append("id: 无\n")
        }
        val chain = parentChain(view)
        sb.append("父链: ").append(chain.joinToString(" < ")).append('\n')
        sb.append("尺寸: ").append(view.width).append("x").append(view.height).append('\n')
        // Only the drawable's class name is kept, and its mere presence decides the BACKGROUND
        // default below.
        val bg = try { view.background?.javaClass?.name } catch (e: Throwable) { null }
        sb.append("背景: ").append(bg ?: "无drawable")
        val hasOnDraw = hasDeclaredOnDraw(cls)
        if (hasOnDraw) sb.append(" +onDraw自绘")
        infoText?.text = sb.toString()

        // 预填：label / mount / suppress / throat 三件套
        labelInput?.setText(cls.simpleName)
        // Default mount: any background wins, then a class name containing HighlightShadow selects
        // THROAT, and anything else gets DRAW_HOOK. A HighlightShadow view that has a background
        // therefore gets BACKGROUND mount but still THROAT suppression.
        val defaultMount = if (bg != null) MOUNT_BACKGROUND
            else if (cls.name.contains("HighlightShadow")) MOUNT_THROAT else MOUNT_DRAW_HOOK
        checkRadio(mountGroup, defaultMount)
        val defaultSuppress = if (cls.name.contains("HighlightShadow")) SUPPRESS_THROAT else SUPPRESS_NONE
        checkRadio(suppressGroup, defaultSuppress)
        // The throat fields get defaults only for HighlightShadow classes and are cleared
        // otherwise, so text from a previous pick never carries over.
        if (cls.name.contains("HighlightShadow")) {
            throatClassInput?.setText(THROAT_CLASS_DEFAULT)
            throatMethodInput?.setText(THROAT_METHOD_DEFAULT)
            throatSigInput?.setText(THROAT_SIGNATURE_DEFAULT)
        } else {
            throatClassInput?.text?.clear()
            throatMethodInput?.text?.clear()
            throatSigInput?.text?.clear()
        }
        // Stored after the UI is filled; freezeSelected pairs these values with whatever view
        // selectedView still holds.
        selectedIdEntry = entry
        selectedIdPkg = pkg
        selectedChain = chain
    }

    /**
     * Checks the button whose id equals tag.hashCode() and unchecks all the others, so exactly one
     * button ends up checked when the tag matches and none when it does not.
     */
    private fun checkRadio(g: RadioGroup?, tag: String) {
        if (g == null) return
        val id = tag.hashCode()
        for (i in 0 until g.childCount) {
            val c = g.getChildAt(i)
            if (c is RadioButton) c.isChecked = (c.id == id)
        }
    }

    /**
     * Returns the tag of the first checked button, or fallback when the group is missing or no
     * button is checked; with nothing checked, freezeSelected uses BACKGROUND and NONE.
     */
    private fun radioValue(g: RadioGroup?, fallback: String): String {
        if (g == null) return fallback
        for (i in 0 until g.childCount) {
            val c = g.getChildAt(i)
            if (c is RadioButton && c.isChecked) return (c.tag as? String) ?: fallback
        }
        return fallback
    }

    /**
     * Climbs only through parents that are Views and stops after PARENT_CHAIN_LEVELS. Above the
     * decor view the parent is not a View, so a view directly under a FrameLayout inside the decor
     * gets a two-entry chain.
     */
    private fun parentChain(view: View): List<String> {
        val out = ArrayList<String>(PARENT_CHAIN_LEVELS)
        var p: View? = view.parent as? View
        var n = 0
        while (p != null && n < PARENT_CHAIN_LEVELS) {
            out += p.javaClass.name
            p = p.parent as? View
            n++
        }
        return out
    }

    /**
     * A custom view that only inherits onDraw from an app superclass reports false here, and
     * classes in the android. and androidx. packages are not inspected at all.
     */
    private fun hasDeclaredOnDraw(cls: Class<*>): Boolean {
        // 只检测自身声明的 onDraw（super 不报）
        if (cls.name.startsWith("android.") || cls.name.startsWith("androidx.")) return false
        return try {
            cls.declaredMethods.any { it.name == "onDraw" }
        } catch (e: Throwable) { false }
    }

    // ===== 固化：写入 GlassElementRegistry.append + 触发 rescan =====

    private fun freezeSelected() {
        // A picked view that has since been garbage-collected is treated the same as no pick.
        val view = selectedView.get() ?: run { toast("先点选一个控件框"); return }
        val label = labelInput?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: view.javaClass.simpleName
        val mount = radioValue(mountGroup, MOUNT_BACKGROUND)
        val suppress = radioValue(suppressGroup, SUPPRESS_NONE)
        val throatClass = throatClassInput?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val throatMethod = throatMethodInput?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val throatSig = throatSigInput?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val anchorClass = view.javaClass.name
        val anchorResEntry = selectedIdEntry
        val anchorResPkg = selectedIdPkg
        val parentChain = selectedChain
        // Size 基线：取 view 当前尺寸为中心，±SIZE_TOLERANCE 范围命中
        val minW = (view.width * (1f - SIZE_TOLERANCE)).roundToInt().coerceAtLeast(1)
        val maxW = (view.width * (1f + SIZE_TOLERANCE)).roundToInt().coerceAtLeast(1)
        val minH = (view.height * (1f - SIZE_TOLERANCE)).roundToInt().coerceAtLeast(1)
        val maxH = (view.height * (1f + SIZE_TOLERANCE)).roundToInt().coerceAtLeast(1)

        val entry = GlassElementEntry(
            label = label,
            anchorClassName = anchorClass,
            anchorViewId = anchorResEntry,
            anchorIdPackage = anchorResPkg,
            anchorParentChain = parentChain,
            anchorSizeMinW = minW, anchorSizeMaxW = maxW, anchorSizeMinH = minH, anchorSizeMaxH = maxH,
            mountType = mount,
            suppressMode = suppress,
            throatClass = throatClass,
            throatMethod = throatMethod,
            throatSignature = throatSig,
            presetKey = DEFAULT_PRESET_KEY,
            overrides = emptyMap(),
            enabled = true
        )
        // If append fails, nothing is written, the user sees the exception's simple name, and no
        // rescan or list refresh happens.
        try {
            GlassElementRegistry.append(entry)
        } catch (t: Throwable) {
            Lg.w(TAG, "append failed", t); toast("固化失败: ${t.javaClass.simpleName}"); return
        }
        Lg.i(TAG, "element-frozen label=$label cls=${entry.anchorClassName} mount=${entry.mountType} suppress=${entry.suppressMode}")
        toast("已固化「$label」，立即生效")
        // Rescans first so the new entry takes effect, then rebuilds the list so it shows the new
        // row.
        tryRescan()
        refreshFrozenList()
    }

    /**
     * Calls rescanNow with a null receiver, which succeeds only if that method is static. Any
     * failure is logged at info level and does not undo the registry write that came before it.
     */
    private fun tryRescan() {
        // 通过反射拿 PageGlassEngine.rescanNow（不引入编译期依赖）
        try {
            val cls = Class.forName("com.alvidex.liquidglass.hook.PageGlassEngine")
            val m = cls.getDeclaredMethod("rescanNow")
            m.isAccessible = true
            m.invoke(null)
            Lg.i(TAG, "rescanNow invoked")
        } catch (t: Throwable) {
            Lg.i(TAG, "rescan reflection unavailable: ${t.javaClass.simpleName}")
        }
    }

    /**
     * Rebuilds the list from scratch on each call; a load failure or an empty registry leaves a
     * single message row.
     */
    private fun refreshFrozenList() {
        val lc = listContainer ?: return
        lc.removeAllViews()
        val ctx = lc.context
        // 4 dp in px, truncated, used as the gap below each row.
        val dp = (4 * ctx.resources.displayMetrics.density).toInt()
        val list = try { GlassElementRegistry.load() } catch (t: Throwable) {
            Lg.w(TAG, "load failed", t)
            lc.addView(TextView(ctx).apply {
                text = "读取失败: ${t.javaClass.simpleName}"; textSize = 11f; setTextColor(0xFFFF5252.toInt())
            })
            return
        }
        if (list.isEmpty()) {
            lc.addView(TextView(ctx).apply {
                text = "（暂无固化条目）"; textSize = 11f; setTextColor(0xFF777777.toInt())
            })
            return
        }
        // Each row's callbacks capture e, the entry as loaded here, and act on the registry
        // through its anchorKey.
        for (e in list) {
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(TextView(ctx).apply {
                text = "${e.label} · ${e.anchorClassName.substringAfterLast('.')}"
                textSize = 11f; setTextColor(Color.WHITE); gravity = Gravity.CENTER_VERTICAL
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Switch(ctx).apply {
                isChecked = e.enabled
                // Attached after isChecked is set, so only user toggles reach it. The list is not
                // rebuilt here, because the switch already shows the new state.
                setOnCheckedChangeListener { _, on ->
                    try {
                        GlassElementRegistry.updateEnabled(resolveAnchorKey(e), on)
                        toast(if (on) "已启用「${e.label}」" else "已停用「${e.label}」")
                        tryRescan()   // 与删除对称：启停后同样触发 rescan
                    } catch (t: Throwable) { Lg.w(TAG, "updateEnabled failed", t) }
                }
            })
            row.addView(Button(ctx).apply {
                text = "删"; textSize = 12f
                setOnClickListener {
                    try {
                        GlassElementRegistry.remove(resolveAnchorKey(e))
                        toast("已删除「${e.label}」，rescan 生效"); tryRescan()
                    } catch (t: Throwable) { Lg.w(TAG, "remove failed", t) }
                    // Rebuilds the list whether or not the removal succeeded, so the rows reflect
                    // what the registry now holds.
                    refreshFrozenList()
                }
            })
            lc.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp })
        }
    }

    /** 条目在 registry 中的 key，即 entry.anchorKey。 */
    private fun resolveAnchorKey(e: GlassElementEntry): String = e.anchorKey

    /**
     * Shows a toast only while the overlay is attached, using its parent's context; otherwise the
     * message is dropped.
     */
    private fun toast(msg: String) {
        val p = rootLayer?.parent as? View ?: return
        try { Toast.makeText(p.context, msg, Toast.LENGTH_SHORT).show() } catch (t: Throwable) {
            Lg.w(TAG, "toast failed", t)
        }
    }

    // ===== 框层（描边撒框，点框选择）=====

    @SuppressLint("ViewConstructor")
    private class BoxLayer(ctx: Context) : View(ctx) {
        /**
         * views and rects come from the same scan and share indices, and fixedMask is sized to
         * match views.
         */
        private var views: List<View> = emptyList()
        private var rects: List<RectF> = emptyList()
        private var fixedMask: BooleanArray = BooleanArray(0)
        /**
         * Index of the tapped box, or -1 when there is none; every new scan and every clear resets
         * it.
         */
        private var selectedIdx = -1
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }

        /**
         * Swaps in a new scan, recomputes the registry match for each view, and drops any
         * selection.
         */
        fun setTargets(views: List<View>, rects: List<RectF>, @Suppress("UNUSED_PARAMETER") fixedHint: Int) {
            this.views = views
            this.rects = rects
            fixedMask = BooleanArray(views.size) { matchFixed(views[it]) }
            selectedIdx = -1
            invalidate()
        }

        /**
         * Also hides the layer, so it stops consuming touches until the next scan.
         */
        fun clear() {
            views = emptyList(); rects = emptyList(); fixedMask = BooleanArray(0); selectedIdx = -1
            visibility = View.GONE
            invalidate()
        }

        fun viewAt(idx: Int): View? = views.getOrNull(idx)

        /**
         * Colour priority per box: selected, then already frozen, then plain. Boxes are drawn in
         * list order, so a child's outline is painted over its parent's.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            for (i in rects.indices) {
                paint.color = when {
                    i == selectedIdx -> COLOR_BOX_SELECTED
                    fixedMask[i] -> COLOR_BOX_FIXED
                    else -> COLOR_BOX_GRAY
                }
                canvas.drawRect(rects[i], paint)
            }
        }

        /**
         * Selection happens on ACTION_UP. Every event is consumed while the layer is visible, so
         * the app underneath receives no touches during that time.
         */
        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_UP -> {
                    val tx = e.x; val ty = e.y
                    var hit = -1
                    // Searches from the end: because the scan is pre-order, the last hit is the
                    // deepest or latest view under the finger. Example: a tap on a button inside a
                    // LinearLayout hits both boxes, and the button's later index wins.
                    var i = rects.size - 1
                    while (i >= 0) {
                        if (rects[i].contains(tx, ty)) { hit = i; break }
                        i--
                    }
                    if (hit >= 0) {
                        selectedIdx = hit; invalidate()
                        onBoxPicked(hit)
                    }
                    return true
                }
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> return true
            }
            return true
        }
    }
}
