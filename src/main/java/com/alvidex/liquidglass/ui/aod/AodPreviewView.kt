/*
 * Draws a phone-shaped preview of the always-on display, the lock screen and the home screen, and
 * of the animated transitions between them, entirely by hand on a Canvas. Callers pick a style and
 * optionally a wallpaper. They then drive frames with render (a scene plus an optional edge and
 * progress t) or with renderScrub (one timeline position p); both only store state and invalidate,
 * and onDraw does all the work. When the style has a scene spec, onDraw samples SystemSceneMotion
 * layers, the ClockStateMachine pose and, for the lens style, SailLensMotion, then composites the
 * wallpaper, procedural sky, lock layer and home layer; otherwise it blends two static screens
 * using parameters from TransitionEvaluator. The three Paints, the Path and the RectF are shared
 * scratch objects, so each drawing helper sets the paint fields it needs and clears its shader
 * afterwards, while background threads load app icons and a sky image and post the results back to
 * the main thread.
 */
package com.alvidex.liquidglass.ui.aod

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import com.alvidex.liquidglass.engine.ClockStateMachine
import com.alvidex.liquidglass.engine.ClockPose
import com.alvidex.liquidglass.engine.ContentLayerConfig
import com.alvidex.liquidglass.engine.Easing
import com.alvidex.liquidglass.engine.ElementPose
import com.alvidex.liquidglass.engine.MaskLayerConfig
import com.alvidex.liquidglass.engine.SailLensMotion
import com.alvidex.liquidglass.engine.SceneLayerConfig
import com.alvidex.liquidglass.engine.SceneSample
import com.alvidex.liquidglass.engine.SceneState
import com.alvidex.liquidglass.engine.SceneTimeline
import com.alvidex.liquidglass.engine.ScreenMetrics
import com.alvidex.liquidglass.engine.StyleCapabilities
import com.alvidex.liquidglass.engine.SystemSceneMotion
import com.alvidex.liquidglass.engine.TransitionEdge
import com.alvidex.liquidglass.engine.TransitionEvaluator
import com.alvidex.liquidglass.engine.TransitionParams
import com.alvidex.liquidglass.engine.TransitionProfile
import com.alvidex.liquidglass.engine.from
import com.alvidex.liquidglass.engine.to
import java.time.LocalDateTime
import java.util.Random
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * AOD / 锁屏 / 桌面三态及其过渡的手机预览卡。
 */
class AodPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Transition being shown by render, or null when a single scene is static; scrub mode ignores
     * it and asks SceneTimeline.edgeAt instead.
     */
    private var edge: TransitionEdge? = null
    /**
     * Set once the first icon load starts, so re-attaching the view never starts a second
     * PackageManager thread.
     */
    private var iconsRequested = false
    /**
     * Current lens rotation in degrees. SailLensMotion.spin advances it by the real time between
     * frames rather than by a fixed step per frame.
     */
    private var lensAngleDeg = 0f
    /**
     * Frame time of the previous lens tick. A value of 0 means there was no previous frame, so the
     * next tick only records its time and does not spin. stopLensTick resets it, so resuming after
     * a pause does not add the paused time as one huge step.
     */
    private var lensLastNanos = 0L
    /**
     * True while lensTick is posted to the Choreographer. It stops scheduleLensTick from posting
     * the same callback twice and tells stopLensTick whether there is anything to remove.
     */
    private var lensScheduled = false
    /**
     * Whether the lens needs another frame. onDraw clears it at the start of each draw, and
     * drawSailScene sets it again only when the lens layer is visible, so the frame loop ends by
     * itself once the lens fades out.
     */
    private var lensSpinning = false
    /**
     * Decoded scene sky image; null until requestSceneSky's thread finishes, and still null if
     * decoding failed.
     */
    private var sceneSky: Bitmap? = null
    /**
     * Guards against starting a second decode thread while one is running; it is reset on the main
     * thread when the result is posted.
     */
    private var sceneSkyLoading = false
    /**
     * Scene spec for the current style from AodSceneCatalog. When non-null, onDraw takes the
     * scene-world path, and render and renderScrub drive clockMachine.
     */
    private var sceneSpec: AodSceneSpec? = null
    /**
     * Transition progress from render, always clamped to 0..1.
     */
    private var t = 0f

    /**
     * Setting this re-picks the lens source, because lensSource prefers the system wallpaper only
     * while this is true, and then redraws.
     */
    var useSystemWallpaper: Boolean = false
        set(value) {
            field = value
            syncLensSource()
            invalidate()
        }

    /**
     * Last bitmap passed to setWallpaper. Screens draw it only when useSystemWallpaper is true,
     * but lensSource also falls back to it when no sky image has loaded.
     */
    private var wallpaper: Bitmap? = null

    /**
     * Setting a style re-runs applyStyle, which swaps the scene spec, the transition profiles, the
     * clock anchors and the lens ticking, and then redraws.
     */
    var style: AodStyle = AodStyleCatalog.find(null)
        set(value) {
            field = value
            applyStyle(value)
            invalidate()
        }

    /**
     * Scene shown when no edge is set; it is also the target of clock snaps. Set by render.
     */
    private var scene: SceneState = SceneState.AOD
    /**
     * renderScrub stores values in 0..1 here and render writes -1 back, so the two driving modes
     * never mix.
     */
    private var scrubP = -1f // <0 表示非拖动标定模式

    /**
     * Holds the clock's per-scene anchors, which applyStyle installs, and yields the pose that
     * drawSceneClock reads.
     */
    private val clockMachine = ClockStateMachine(easing = Easing.STANDARD)
    /**
     * Filled by sceneSample.sample with camera position and scale, a light level and element poses
     * for the current timeline position; element 0 is drawn as the moon.
     */
    private val sceneSample = SceneSample()
    /**
     * Per-frame layer values (alphas, scales, dim, wallpaper zoom), written by sampleLayers and
     * read by both scene-world drawing paths.
     */
    private val layers = SystemSceneMotion.Layers()
    private val density = resources.displayMetrics.density
    /**
     * scaledDensity includes the user's font scale, so sp sizes grow with that setting while dp
     * sizes do not.
     */
    private val scaled = resources.displayMetrics.scaledDensity
    /**
     * Shared fill paint. Every helper sets style, shader and color itself and sets the shader back
     * to null, because the next helper may draw plain colors with it.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared stroke paint; helpers that set a path effect or a shader on it clear them after
     * drawing.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Shared text paint. Helpers change typeface, size, spacing, alignment and alpha, and several
     * of them reset alignment or alpha afterwards because later code relies on those defaults.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Scratch path for the circular mask in the transition path of onDraw.
     */
    private val circle = Path()
    /**
     * Scratch rectangle returned by r(); each result must be used before the next r() call
     * overwrites it.
     */
    private val rect = RectF()
    /**
     * Destination and source rectangles, reused by drawBitmapCover and drawWallpaperBackground.
     */
    private val dst = RectF()
    private val src = Rect()
    /**
     * Shrink factor of the preview against a 360×800 dp reference screen, with a floor of 0.10. dp
     * and sp multiply by it, so all UI sizes shrink with the phone.
     */
    private var uiScale = 1f
    /**
     * Scratch path shared by the ridges, the moon clips and the play triangle; each user resets it
     * first.
     */
    private val path = Path()

    // 镜头风格 AOD：Choreographer 逐帧推进旋转角。
    private val lensRenderer = AodLensRenderer(context)
    /**
     * Lens pose, filled by one of the SailLensMotion samplers on each sail frame and passed to
     * lensRenderer.draw.
     */
    private val lensPose = SailLensMotion.Pose()

    /**
     * Rounded rectangle of the phone body in view coordinates. onDraw sets it and reuses it to
     * stroke the frame outline after the clip is restored.
     */
    private val phoneRect = RectF()
    private val phonePath = Path()
    /**
     * Paint for the thin outline drawn over the phone edge.
     */
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /**
     * Runs once per vsync while the lens spins. It clears lensScheduled first so scheduleLensTick
     * can post again, and stops if the view has been detached. It turns the nanosecond gap since
     * the last frame into seconds for SailLensMotion.spin, which is about 0.0167 s at 60 Hz. It
     * asks for another frame only while lensSpinning is still true.
     */
    private val lensTick = Choreographer.FrameCallback { frameNanos ->
        lensScheduled = false
        if (!isAttachedToWindow) {
            lensSpinning = false
            return@FrameCallback
        }
        val last = lensLastNanos
        lensLastNanos = frameNanos
        if (last != 0L) {
            lensAngleDeg = SailLensMotion.spin(lensAngleDeg, (frameNanos - last) / 1_000_000_000f)
        }
        if (lensSpinning) {
            invalidate()
            scheduleLensTick()
        }
    }

    // 时钟字体
    private val clockThin: Typeface? = Typeface.create("sans-serif-thin", Typeface.NORMAL)
    /**
     * Loaded from the assets on the first clock draw; any failure gives null, and drawClockBlock
     * then falls back to clockThin.
     */
    private val vendorClock: Typeface? by lazy {
        runCatching {
            Typeface.createFromAsset(context.assets, "aod/clock_thin.ttf")
        }.getOrNull()
    }
    private val clockLight: Typeface? = Typeface.create("sans-serif-light", Typeface.NORMAL)
    private val sans: Typeface? = Typeface.create("sans-serif", Typeface.NORMAL)
    private val sansMedium: Typeface? = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    /**
     * refreshTime rebuilds both strings from the current time in init, on attach and on each
     * minute tick.
     */
    private var timeText = "12:28"
    private var dateText = "11月16日 周日"

    /**
     * Refreshes the clock text, redraws and re-posts itself for the next minute boundary;
     * onDetachedFromWindow removes it.
     */
    private val minuteTick = object : Runnable {
        override fun run() {
            refreshTime()
            invalidate()
            scheduleMinuteTick()
        }
    }

    /**
     * Mask-only profile. applyStyle writes the style's mask center fractions into its mask config,
     * so both AOD↔LOCK edges share one mutable center.
     */
    private val maskProfile = TransitionProfile(
        scene = SceneLayerConfig(enabled = false),
        mask = MaskLayerConfig(enabled = true, easing = Easing.STANDARD),
        content = ContentLayerConfig(enabled = false, Easing.STANDARD),
    )
    /**
     * Content-only profile. It is used for every edge that touches HOME, and for AOD↔LOCK when the
     * style's transition is not MASK.
     */
    private val contentProfile = TransitionProfile(
        scene = SceneLayerConfig(enabled = false),
        mask = MaskLayerConfig(enabled = false, easing = Easing.STANDARD),
        content = ContentLayerConfig(enabled = true, Easing.STANDARD),
    )
    /**
     * Maps each edge to a profile at construction. applyStyle resets all six edges, and
     * defaultProfile covers any edge that is not in the map.
     */
    private val evaluator = TransitionEvaluator(
        hashMapOf(
            TransitionEdge.AOD_TO_LOCK to maskProfile,
            TransitionEdge.LOCK_TO_AOD to maskProfile,
            TransitionEdge.LOCK_TO_HOME to contentProfile,
            TransitionEdge.HOME_TO_LOCK to contentProfile,
            TransitionEdge.AOD_TO_HOME to contentProfile,
            TransitionEdge.HOME_TO_AOD to contentProfile,
        ),
        defaultProfile = contentProfile,
    )
    /**
     * Only the mask capability is enabled; the same object is passed twice to evaluate.
     */
    private val capabilities = StyleCapabilities(
        mask = true,
    )
    /**
     * Output of evaluator.evaluate. It is overwritten on every transition frame and read right
     * afterwards for source and target alpha, offset, scale and the mask circle.
     */
    private val params = TransitionParams()
    /**
     * Starts at 1×1 px. onSizeChanged sets it to the view size, and onDraw sets it to the phone
     * size on every draw, which is what the evaluator sees.
     */
    private var screen = ScreenMetrics(widthPx = 1f, heightPx = 1f, density = density)

    /**
     * top and bottom are the two gradient colors of the fallback icon, which is drawn when no real
     * icon has loaded.
     */
    private data class PreviewApp(val label: String, val pkg: String, val top: Int, val bottom: Int)

    /**
     * Sixteen entries, used by position: 0–11 fill the 4×3 home grid, 12–15 fill the dock, and 0
     * and 1 also head the two lock-screen notification cards. Entries 4 and 15 share a package, so
     * one loaded icon appears in both places.
     */
    private val previewApps = listOf(
        PreviewApp("消息", "com.tencent.mm", 0xFF43D06E.toInt(), 0xFF1E9E4A.toInt()),
        PreviewApp("视频", "tv.danmaku.bili", 0xFFF58FBF.toInt(), 0xFFDD5E8C.toInt()),
        PreviewApp("购物", "com.taobao.taobao", 0xFFFFA45C.toInt(), 0xFFEE641F.toInt()),
        PreviewApp("动态", "com.sina.weibo", 0xFFFFD15C.toInt(), 0xFFF0A61C.toInt()),
        PreviewApp("相机", "com.oplus.camera", 0xFF5A6472.toInt(), 0xFF262B33.toInt()),
        PreviewApp("天气", "com.coloros.weather2", 0xFF5FBCFF.toInt(), 0xFF2C7EE6.toInt()),
        PreviewApp("便签", "com.coloros.note", 0xFFFFD35C.toInt(), 0xFFEDAF1C.toInt()),
        PreviewApp("禅定", "com.coloros.relax", 0xFF5A9BFF.toInt(), 0xFF2C62D6.toInt()),
        PreviewApp("计算", "com.coloros.calculator", 0xFF5A6472.toInt(), 0xFF262B33.toInt()),
        PreviewApp("文件", "com.coloros.filemanager", 0xFF5FBCFF.toInt(), 0xFF2C7EE6.toInt()),
        PreviewApp("录音", "com.coloros.recorder", 0xFF4A5058.toInt(), 0xFFD8575F.toInt()),
        PreviewApp("设置", "com.coloros.settings", 0xFF6A7480.toInt(), 0xFF333A42.toInt()),
        PreviewApp("电话", "com.android.contacts", 0xFF4ADE80.toInt(), 0xFF22A34C.toInt()),
        PreviewApp("信息", "com.android.mms", 0xFF7ED0A8.toInt(), 0xFF2EA063.toInt()),
        PreviewApp("浏览器", "com.heytap.browser", 0xFF8CC2FF.toInt(), 0xFF3F86E8.toInt()),
        PreviewApp("相机", "com.oplus.camera", 0xFF5A6472.toInt(), 0xFF262B33.toInt()),
    )

    /**
     * Icon and label slots aligned with previewApps. They stay null until requestAppIcons posts
     * its results, and stay null for any package whose lookup failed; drawing then falls back to
     * the PreviewApp data.
     */
    private val appIcons = arrayOfNulls<Drawable>(previewApps.size)
    private val appLabels = arrayOfNulls<String>(previewApps.size)

    // 固定种子程序化资源 — 每次重建一致。
    private val stars = FloatArray(96 * 4)
    /**
     * 38 moon marks of four floats each: x and y offset in moon radii, clamped to ±0.82; a radius
     * factor in 0.018..0.08; and a darkness in 0.06..0.16.
     */
    private val moonMarks = FloatArray(38 * 4)
    /**
     * Six cloud blobs of four floats each: center x and y as fractions of width and height,
     * horizontal radius as a fraction of width, and peak alpha.
     */
    private val cloudBlobs = floatArrayOf(
        0.06f, 0.88f, 0.46f, 0.110f,
        0.28f, 0.92f, 0.52f, 0.090f,
        0.52f, 0.86f, 0.58f, 0.100f,
        0.78f, 0.91f, 0.50f, 0.080f,
        0.18f, 0.74f, 0.34f, 0.050f,
        0.64f, 0.76f, 0.42f, 0.050f,
    )
    /**
     * Seven (x, y) vertices of the far ridge, as fractions of width and height, with x running
     * from 0 to 1 for buildRidge.
     */
    private val backRidge = floatArrayOf(
        0.000f, 0.792f, 0.160f, 0.716f, 0.310f, 0.792f, 0.470f, 0.678f,
        0.620f, 0.772f, 0.790f, 0.702f, 1.000f, 0.786f,
    )
    /**
     * Seven vertices of the near ridge. Its y values sit lower on screen than those of backRidge,
     * so it covers the far ridge's base.
     */
    private val frontRidge = floatArrayOf(
        0.000f, 0.900f, 0.190f, 0.842f, 0.380f, 0.918f, 0.550f, 0.826f,
        0.710f, 0.906f, 0.860f, 0.852f, 1.000f, 0.918f,
    )

    /**
     * Runs after all properties above are initialized, so applyStyle can reach the profiles, the
     * evaluator and the lens renderer. Both arrays are filled from one Random seeded with 11,
     * stars first, so the layout is identical on every construction; changing the order or the
     * number of draws shifts every later value.
     */
    init {
        applyStyle(style)
        refreshTime()
        val r = Random(11L)
        // Each star takes four floats: x fraction in 0..1, y fraction in 0..0.6, size factor in
        // 0.6..1.95 and depth in 0.18..1.0.
        for (i in stars.indices step 4) {
            stars[i] = r.nextFloat()
            stars[i + 1] = r.nextFloat() * 0.6f
            stars[i + 2] = 0.6f + r.nextFloat() * 1.35f
            stars[i + 3] = 0.18f + r.nextFloat() * 0.82f
        }
        for (i in moonMarks.indices step 4) {
            val angle = r.nextFloat() * (Math.PI * 2f).toFloat()
            val radius = (0.10f + r.nextFloat() * 0.52f)
            moonMarks[i] = (cos(angle) * radius).coerceIn(-0.82f, 0.82f)
            moonMarks[i + 1] = (sin(angle) * radius).coerceIn(-0.82f, 0.82f)
            moonMarks[i + 2] = 0.018f + r.nextFloat() * 0.062f
            moonMarks[i + 3] = 0.06f + r.nextFloat() * 0.10f
        }
    }

    /**
     * Applies everything that depends on the style. The evaluator's six edges are reset every
     * time, so switching away from a MASK style really removes the mask from AOD↔LOCK. With a
     * scene spec, anchors are installed at time 0 with no animation, and the clock then snaps to
     * the current scene so it does not animate from the old anchors.
     */
    private fun applyStyle(value: AodStyle) {
        sceneSpec = AodSceneCatalog.forStyle(value.id)
        maskProfile.mask.centerXFraction = value.maskCenterX
        maskProfile.mask.centerYFraction = value.maskCenterY
        val selected = if (value.transition == AodTransition.MASK) maskProfile else contentProfile
        evaluator.setProfile(TransitionEdge.AOD_TO_LOCK, selected)
        evaluator.setProfile(TransitionEdge.LOCK_TO_AOD, selected)
        evaluator.setProfile(TransitionEdge.LOCK_TO_HOME, contentProfile)
        evaluator.setProfile(TransitionEdge.HOME_TO_LOCK, contentProfile)
        evaluator.setProfile(TransitionEdge.AOD_TO_HOME, contentProfile)
        evaluator.setProfile(TransitionEdge.HOME_TO_AOD, contentProfile)
        syncLensSource()
        // Only the sail style ticks the lens; any other style removes a pending callback and
        // clears the frame time.
        if (value.id == AodStyleCatalog.ID_SAIL) scheduleLensTick() else stopLensTick()
        sceneSpec?.let { spec ->
            for ((anchorScene, anchor) in spec.clockAnchors) {
                clockMachine.setAnchor(anchorScene, anchor, 0L, false)
            }
            clockMachine.snapTo(scene, 0L)
        }
    }

    /**
     * Replaces the wallpaper bitmap and updates the lens source, since lensSource may pick this
     * bitmap.
     */
    fun setWallpaper(bitmap: Bitmap?) {
        wallpaper = bitmap
        syncLensSource()
        invalidate()
    }

    /** 镜头取样源：系统壁纸优先，其次场景天空图。 */
    private fun lensSource(): Bitmap? =
        (if (useSystemWallpaper) wallpaper else null) ?: sceneSky ?: wallpaper

    /**
     * Hands the chosen bitmap, which may be null, to the lens renderer together with the phone
     * aspect. It is called whenever one of lensSource's inputs changes.
     */
    private fun syncLensSource() {
        lensRenderer.setSource(lensSource(), PREVIEW_ASPECT)
    }

    /** 后台加载场景天空图。 */
    private fun requestSceneSky() {
        // Returns at once if an image is already present or a decode is running. After a failed
        // decode both checks are false, so the next attach tries again.
        if (sceneSky != null || sceneSkyLoading) return
        sceneSkyLoading = true
        // Decoding runs off the main thread. The result is applied inside post, so sceneSky and
        // sceneSkyLoading are only ever written on the main thread.
        Thread({
            val bmp = runCatching {
                context.assets.open("aod/scene_sky.webp").use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            post {
                sceneSky = bmp
                sceneSkyLoading = false
                syncLensSource()
                invalidate()
            }
        }, "aod-scene-sky").start()
    }

    /**
     * Shows a static scene (edge null) or the given transition at progress t. It leaves scrub mode
     * and, when there is a scene spec, either snaps the clock to the scene or advances it along
     * the edge with that edge's clock curve. Only state is stored here; drawing happens in onDraw.
     */
    fun render(scene: SceneState, edge: TransitionEdge?, t: Float) {
        this.scene = scene
        this.edge = edge
        this.t = t.coerceIn(0f, 1f)
        val u = this.t
        scrubP = -1f
        if (sceneSpec != null) {
            if (edge == null) {
                clockMachine.snapTo(scene, 0L)
            } else {
                clockMachine.onTransition(edge, u, SystemSceneMotion.clockCurve(edge))
            }
        }
        invalidate()
    }

    /** 拖动标定：时间轴 p∈[0,1] 驱动场景与时钟。 */
    fun renderScrub(p: Float) {
        // Enters scrub mode. p is clamped, so 1.4 becomes 1, and it drives the clock through
        // onTimeline; onDraw and sampleLayers then use scrubP instead of scene, edge and t.
        scrubP = p.coerceIn(0f, 1f)
        if (sceneSpec != null) clockMachine.onTimeline(scrubP)
        invalidate()
    }

    /**
     * Lays out the phone, clips to it and dispatches to either the scene world or the two-screen
     * transition path. It then draws the frame outline and decides whether the lens loop
     * continues.
     */
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // A view with no size draws nothing, which also avoids the divisions by zero below.
        if (w <= 0f || h <= 0f) return

        fill.style = Paint.Style.FILL
        fill.shader = null
        fill.color = 0xFF000000.toInt()
        canvas.drawRect(0f, 0f, w, h, fill)

        // Fits a 6:13 phone into the space left after a 96 dp top reserve, a 212 dp bottom reserve
        // and 16 dp side gaps, sizing by height first and by width if that is too wide. Example at
        // 1080×2340 px and density 3: the available area is 984×1416, so a height of 1416 gives a
        // width of 653.5, which fits, and the phone sits at left 213.25, top 288.
        val topReserve = 96f * density
        val bottomReserve = 212f * density
        val horizontalGap = 16f * density
        val availableWidth = (w - horizontalGap * 2f).coerceAtLeast(1f)
        val availableHeight = (h - topReserve - bottomReserve).coerceAtLeast(1f)
        var phoneHeight = availableHeight
        var phoneWidth = phoneHeight * PREVIEW_ASPECT
        if (phoneWidth > availableWidth) {
            phoneWidth = availableWidth
            phoneHeight = phoneWidth / PREVIEW_ASPECT
        }
        // Stops before clipping when the phone is too small to draw anything meaningful.
        if (phoneWidth < 2f || phoneHeight < 2f) return
        val phoneLeft = (w - phoneWidth) / 2f
        val phoneTop = topReserve + (availableHeight - phoneHeight) / 2f
        phoneRect.set(phoneLeft, phoneTop, phoneLeft + phoneWidth, phoneTop + phoneHeight)
        val corner = 18f * density

        // Soft shadow around the phone body.
        fill.shader = RadialGradient(
            w / 2f, phoneTop + phoneHeight * 0.5f, maxOf(phoneWidth, phoneHeight) * 0.68f,
            intArrayOf(0x1E2A3A4E, 0x00000000), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, w, h, fill)
        fill.shader = null

        phonePath.reset()
        phonePath.addRoundRect(phoneRect, corner, corner, Path.Direction.CW)
        // Everything up to restoreToCount(ckpt) is clipped to the rounded phone and drawn in
        // phone-local coordinates, so the draw helpers work in 0..phoneWidth × 0..phoneHeight.
        val ckpt = canvas.save()
        canvas.clipPath(phonePath)
        canvas.translate(phoneLeft, phoneTop)

        // Both values are recomputed from the phone rather than the view, so dp and sp sizes
        // inside follow the phone. With the example above, uiScale is min(653.5/1080, 1416/2400) ≈
        // 0.59.
        screen = ScreenMetrics(widthPx = phoneWidth, heightPx = phoneHeight, density = density)
        uiScale = min(phoneWidth / (360f * density), phoneHeight / (800f * density)).coerceAtLeast(0.10f)
        // Cleared before drawing. drawSailScene sets it again when the lens layer is visible, and
        // the end of onDraw starts or stops the frame loop from the result.
        lensSpinning = false
        val spec = sceneSpec
        if (spec != null) {
            drawSceneWorld(canvas, phoneWidth, phoneHeight, spec)
        } else {
        // Without a scene spec, scrub mode maps p to an edge and a local progress through
        // SceneTimeline; otherwise the stored edge and t are used.
        val scrubActive = scrubP >= 0f
        val ed = if (scrubActive) SceneTimeline.edgeAt(scrubP) else edge
        val renderT = if (scrubActive) SceneTimeline.localT(scrubP) else t
        if (ed == null) {
            drawState(canvas, scene, phoneWidth, phoneHeight, alpha = 1f)
        } else {
            // 反向 = 正向跑，再镜像 t → 由 AOD 向外生长 / 回缩合闭。
            val evalEdge = if (ed == TransitionEdge.LOCK_TO_AOD) TransitionEdge.AOD_TO_LOCK else ed
            // Example: LOCK_TO_AOD at renderT 0.25 is evaluated as AOD_TO_LOCK at 0.75. The same
            // mask circle therefore shrinks back, with AOD drawn as the source and LOCK as the
            // target.
            val evalT = if (ed == TransitionEdge.LOCK_TO_AOD) 1f - renderT else renderT
            // Fills params for this edge and progress; the last argument tells the evaluator
            // whether the frame comes from scrubbing.
            evaluator.evaluate(
                evalEdge,
                evalT,
                screen,
                capabilities,
                capabilities,
                params,
                null,
                scrubActive,
            )

            // 源屏：淡出 + 位移。
            if (params.srcAlpha > 0.002f) {
                // Below 0.002 the alpha byte would round to 0, so the layer is skipped. Offset and
                // scale apply only inside this layer; for example, srcAlpha 0.5 gives alpha 127.
                val layer = canvas.saveLayerAlpha(
                    0f, 0f, phoneWidth, phoneHeight, (params.srcAlpha * 255f).toInt(),
                )
                canvas.translate(params.srcDx, params.srcDy)
                canvas.scale(params.srcScale, params.srcScale, phoneWidth / 2f, phoneHeight / 2f)
                drawState(canvas, evalEdge.from, phoneWidth, phoneHeight, alpha = 1f)
                canvas.restoreToCount(layer)
            }

            // 目标屏：遮罩揭晓（裁剪到圆内）或纯淡入。
            if (params.maskEnabled && params.maskRadius > 0.5f) {
                // The target is clipped to the mask circle in phone-local pixels. Inside the
                // circle it is fully opaque, so the reveal comes only from the growing radius.
                circle.reset()
                circle.addCircle(params.maskCenterX, params.maskCenterY, params.maskRadius, Path.Direction.CW)
                val mask = canvas.save()
                canvas.clipPath(circle)
                canvas.translate(params.dstDx, params.dstDy)
                canvas.scale(params.dstScale, params.dstScale, phoneWidth / 2f, phoneHeight / 2f)
                drawState(canvas, evalEdge.to, phoneWidth, phoneHeight, alpha = 1f)
                canvas.restoreToCount(mask)
            } else if (evalT >= 0.9999f) {
                // 终态不加 dst 位移。
                drawState(canvas, evalEdge.to, phoneWidth, phoneHeight, alpha = 1f)
            } else if (params.dstAlpha > 0.002f) {
                // Plain fade of the target when no mask applies and the transition has not yet
                // reached its end.
                val layer = canvas.saveLayerAlpha(
                    0f, 0f, phoneWidth, phoneHeight, (params.dstAlpha * 255f).toInt(),
                )
                canvas.translate(params.dstDx, params.dstDy)
                canvas.scale(params.dstScale, params.dstScale, phoneWidth / 2f, phoneHeight / 2f)
                drawState(canvas, evalEdge.to, phoneWidth, phoneHeight, alpha = 1f)
                canvas.restoreToCount(layer)
            }
        }
        }
        // Ends the phone clip and translation, so the outline is drawn in view coordinates.
        canvas.restoreToCount(ckpt)

        framePaint.strokeWidth = density
        framePaint.shader = null
        framePaint.color = 0x2EFFFFFF
        canvas.drawRoundRect(phoneRect, corner, corner, framePaint)
        // Keeps the lens frame loop in step with what was just drawn.
        if (lensSpinning) scheduleLensTick() else stopLensTick()
    }

    // ══════ 镜头风格 AOD 逐帧旋转 ══════

    private fun scheduleLensTick() {
        // Does nothing while a callback is already pending.
        if (lensScheduled) return
        lensScheduled = true
        Choreographer.getInstance().postFrameCallback(lensTick)
    }

    /**
     * Removes a pending lens callback and clears the frame time, so the next spin starts fresh
     * instead of counting the pause.
     */
    private fun stopLensTick() {
        if (lensScheduled) {
            Choreographer.getInstance().removeFrameCallback(lensTick)
            lensScheduled = false
        }
        lensLastNanos = 0L
    }

    /**
     * Draws one static screen for the given scene; only the two-screen transition path uses it.
     */
    private fun drawState(canvas: Canvas, state: SceneState, w: Float, h: Float, alpha: Float) {
        when (state) {
            SceneState.AOD -> drawAod(canvas, w, h, alpha)
            SceneState.LOCK -> drawLock(canvas, w, h, alpha)
            SceneState.HOME -> drawHome(canvas, w, h, alpha)
        }
    }

    /** AOD 态。 */
    private fun drawAod(canvas: Canvas, w: Float, h: Float, alpha: Float) {
        // A full-screen layer is made only when alpha is below 0.999; a layer value of -1 marks
        // that nothing needs restoring.
        val a = (alpha * 255f).toInt()
        val layer = if (alpha < 0.999f) canvas.saveLayerAlpha(0f, 0f, w, h, a) else -1
        // FULL form draws a dark gradient with accent glows and bokeh. Any other form draws black
        // with the inset frame from drawAodFrame.
        val full = style.form == AodForm.FULL

        fill.style = Paint.Style.FILL
        fill.shader = if (full) {
            LinearGradient(
                0f, 0f, w * 0.4f, h,
                intArrayOf(0xFF0C1018.toInt(), 0xFF050709.toInt(), 0xFF000000.toInt()),
                floatArrayOf(0f, 0.62f, 1f), Shader.TileMode.CLAMP,
            )
        } else {
            null
        }
        fill.color = 0xFF000000.toInt()
        canvas.drawRect(0f, 0f, w, h, fill)
        fill.shader = null

        if (full) {
            radial(canvas, w * 0.78f, h * 0.20f, w * 0.85f, alphaColor(style.accent, 0.10f), 0x00000000)
            radial(canvas, w * 0.20f, h * 0.88f, w * 0.95f, alphaColor(style.accent, 0.06f), 0x00000000)
            drawBokeh(canvas, w, h, strength = 0.55f)
        } else {
            drawAodFrame(canvas, w, h)
        }

        if (style.id == AodStyleCatalog.ID_PORTRAIT) {
            radial(canvas, w / 2f, h * 0.96f, w * 0.3f, alphaColor(style.accent, 0.16f), 0x00000000)
        }

        // The text style adds a greeting line placed 0.20h above center in FULL form and 0.16h
        // above it otherwise.
        val textStyle = style.id == AodStyleCatalog.ID_TEXT
        if (textStyle) {
            text.typeface = clockLight
            text.textSize = sp(17f)
            text.letterSpacing = 0.22f
            text.textAlign = Paint.Align.CENTER
            text.color = alphaColor(style.accent, 0.78f)
            canvas.drawText(
                "晚安，好梦", w / 2f,
                h * 0.50f - if (full) h * 0.20f else h * 0.16f, text,
            )
        }

        // Clock size and position depend on the form: FULL uses 0.198h at mid-height, and other
        // forms use 0.142h at 0.52h.
        val clockSize = h * if (full) 0.198f else 0.142f
        val clockY = if (full) h * 0.50f else h * 0.52f
        // Per-style clock tint; styles not listed use a default that depends on the form.
        val clockColor = when (style.id) {
            AodStyleCatalog.ID_STARMOON -> 0xFFC9D8EC.toInt()
            AodStyleCatalog.ID_PORTRAIT -> 0xFFD8CCEA.toInt()
            AodStyleCatalog.ID_TEXT -> 0xFFCBE3D7.toInt()
            else -> if (full) 0xFFD3DCE8.toInt() else 0xFFB7BDC4.toInt()
        }
        drawClockBlock(canvas, w / 2f, clockY, clockSize, clockColor, dateAlpha = 0.58f)

        if (layer >= 0) canvas.restoreToCount(layer)
    }

    /**
     * Inset outline for a non-FULL AOD, 22 dp from the sides and 26 dp from the top and bottom.
     * The hand-paint style gets dashes of 7 dp on and 6 dp off plus larger corners; the sail style
     * gets a tinted outline and a glow near the bottom.
     */
    private fun drawAodFrame(canvas: Canvas, w: Float, h: Float) {
        val id = style.id
        val isSail = id == AodStyleCatalog.ID_SAIL
        val isPaint = id == AodStyleCatalog.ID_HANDPAINT
        // insetRect is the shared rect from r(); it is used before any other r() call.
        val insetRect = r(dp(22f), dp(26f), w - dp(22f), h - dp(26f))
        val r = dp(if (isPaint) 28f else 24f)

        stroke.style = Paint.Style.STROKE
        stroke.strokeWidth = dp(1f)
        stroke.shader = null
        stroke.color = when {
            isSail -> 0x2EC9A227
            isPaint -> 0x59E8D8B0
            else -> 0x1FFFFFFF
        }
        // The dash effect is cleared right after the outline, so later strokes with the shared
        // paint are solid.
        stroke.pathEffect = if (isPaint) DashPathEffect(floatArrayOf(dp(7f), dp(6f)), 0f) else null
        canvas.drawRoundRect(insetRect, r, r, stroke)
        stroke.pathEffect = null

        if (isSail) {
            radial(canvas, w / 2f, h - dp(30f), w * 0.5f, alphaColor(0xFFC9A227.toInt(), 0.16f), 0x00C9A227)
        }
    }

    /** 锁屏。 */
    private fun drawLock(canvas: Canvas, w: Float, h: Float, alpha: Float) {
        val a = (alpha * 255f).toInt()
        val layer = if (alpha < 0.999f) canvas.saveLayerAlpha(0f, 0f, w, h, a) else -1

        // When a system wallpaper is shown, only a 30% black scrim is added. Otherwise the ambient
        // wallpaper gets a gradient that darkens the top and bottom.
        if (!drawWallpaperBackground(canvas, w, h, scrim = 0.30f)) {
            drawAmbientWallpaper(canvas, w, h)
            fill.style = Paint.Style.FILL
            fill.shader = LinearGradient(
                0f, 0f, 0f, h,
                intArrayOf(0x59000000, 0x00000000, 0x52000000),
                floatArrayOf(0f, 0.34f, 1f), Shader.TileMode.CLAMP,
            )
            canvas.drawRect(0f, 0f, w, h, fill)
            fill.shader = null
        }

        // The lock clock sits at 0.205h with size 0.152h, above the overlay's weather row at
        // 0.375h.
        drawClockBlock(canvas, w / 2f, h * 0.205f, h * 0.152f, 0xFFF3F6F9.toInt(), dateAlpha = 0.66f)
        drawLockOverlay(canvas, w, h, 1f)

        if (layer >= 0) canvas.restoreToCount(layer)
    }

    /** 桌面。 */
    private fun drawHome(canvas: Canvas, w: Float, h: Float, alpha: Float) {
        val a = (alpha * 255f).toInt()
        val layer = if (alpha < 0.999f) canvas.saveLayerAlpha(0f, 0f, w, h, a) else -1

        // Same fallback as drawLock, but with a lighter 16% scrim and gradient.
        if (!drawWallpaperBackground(canvas, w, h, scrim = 0.16f)) {
            drawAmbientWallpaper(canvas, w, h)
            fill.style = Paint.Style.FILL
            fill.shader = LinearGradient(
                0f, 0f, 0f, h,
                intArrayOf(0x33000000, 0x00000000, 0x2E000000),
                floatArrayOf(0f, 0.40f, 1f), Shader.TileMode.CLAMP,
            )
            canvas.drawRect(0f, 0f, w, h, fill)
            fill.shader = null
        }

        // Home layout in fractions of height: clock at 0.098h, weather line at 0.192h, and a grid
        // from 0.268h down to 30 dp above the dock at 0.686h.
        val clockSize = h * 0.104f
        val clockY = h * 0.098f
        drawClockBlock(canvas, w / 2f, clockY, clockSize, 0xFFF3F6F9.toInt(), dateAlpha = 0.62f)
        drawHomeWeather(canvas, w, h)
        val gridTop = h * 0.268f
        val dockTop = h * 0.686f
        drawAppGrid(canvas, w, gridTop, dockTop - dp(30f))
        drawHomeDots(canvas, w, dockTop)
        // The fourth argument is the dock height, so the dock is 0.098h tall.
        drawDock(canvas, w, dockTop, clockY)

        if (layer >= 0) canvas.restoreToCount(layer)
    }

    // ══════ 场景世界 ══════

    /**
     * 场景世界：时间轴驱动镜头推轨、壁纸缩放与锁屏 / 桌面 UI 进场，
     * 图层参数取自 [SystemSceneMotion] 采样。
     */
    private fun drawSceneWorld(canvas: Canvas, w: Float, h: Float, spec: AodSceneSpec) {
        // Timeline position. While scrubbing it is scrubP; otherwise SceneTimeline.uOf maps scene,
        // edge and t to one linear value that drives both sampling and colors.
        val p = if (scrubP >= 0f) scrubP else SceneTimeline.uOf(edge, t, scene, Easing.LINEAR)
        // Layers are sampled before the branch so both drawing paths read the same values.
        sampleLayers()
        // 镜头风格走单独绘制路径。
        if (spec.lens) {
            drawSailScene(canvas, w, h, p, spec)
            return
        }
        // Sampled only on the non-lens path; the lens path takes its pose from SailLensMotion
        // instead.
        sceneSample.sample(spec.contract, p)
        val systemWallpaper = if (useSystemWallpaper) wallpaper else null
        // The system wallpaper wins when enabled and the scene sky comes next; without either, the
        // sky, milky way and stars are drawn procedurally.
        val sceneImage = systemWallpaper ?: sceneSky
        if (sceneImage != null) {
            // Camera pan applies only to the scene image; a system wallpaper stays centered.
            // Example: cameraX 0.3 on a 600 px width shifts the sky by (0.5−0.3)·600·0.05 = 6 px.
            val cameraSign = if (systemWallpaper == null) 1f else 0f
            drawBitmapCover(
                canvas, sceneImage, w, h, layers.wallpaperScale,
                offsetX = (0.5f - sceneSample.cameraX) * w * 0.05f * cameraSign,
                offsetY = (0.5f - sceneSample.cameraY) * h * 0.03f * cameraSign,
            )
        } else {
            drawSceneSky(canvas, w, h, p)
            drawMilkyWay(canvas, w, h)
            drawSceneStars(canvas, w, h)
        }
        // 程序化壁纸层（云 → 远山 → 月 → 云）随 wallpaperScale 缩放。
        if (systemWallpaper == null) {
            // Clouds, ridges and moon are scaled about the center by wallpaperScale, matching the
            // zoom of the image beneath. They are skipped over a system wallpaper.
            val wsave = canvas.save()
            canvas.scale(layers.wallpaperScale, layers.wallpaperScale, w / 2f, h / 2f)
            drawClouds(canvas, w, h, strength = 0.85f, layer = 0)
            drawMountains(canvas, w, h, p)
            // The moon belongs to the AOD look and fades with aodAlpha through its own layer.
            if (layers.aodAlpha > 0.002f) {
                val moonAlpha = (layers.aodAlpha * 255f).toInt()
                val moonLayer = canvas.saveLayerAlpha(0f, 0f, w, h, moonAlpha)
                sceneSample.elements.getOrNull(0)?.let { drawSceneMoon(canvas, w, h, it) }
                canvas.restoreToCount(moonLayer)
            }
            drawClouds(canvas, w, h, strength = 0.45f, layer = 1)
            canvas.restoreToCount(wsave)
        }
        fill.style = Paint.Style.FILL
        fill.shader = null
        // Dark overlay whose opacity is layers.dim, drawn over the wallpaper but under the UI
        // layers.
        fill.color = alphaColor(0xFF02040A.toInt(), layers.dim)
        canvas.drawRect(0f, 0f, w, h, fill)
        // The lock UI fades with lockAlpha and scales about (w/2, 0.40h); lockShiftDp also slides
        // it vertically by timeline position.
        if (layers.lockAlpha > 0.002f) {
            val lockLayer = canvas.saveLayerAlpha(0f, 0f, w, h, (layers.lockAlpha * 255f).toInt())
            canvas.scale(layers.lockScale, layers.lockScale, w / 2f, h * 0.400f)
            drawLockOverlay(canvas, w, h, 1f, lockShiftDp(p))
            canvas.restoreToCount(lockLayer)
        }
        // Home icons and dock fade and scale together about (w/2, 0.52h).
        if (layers.homeAlpha > 0.002f) {
            val homeLayer = canvas.saveLayerAlpha(0f, 0f, w, h, (layers.homeAlpha * 255f).toInt())
            canvas.scale(layers.homeScale, layers.homeScale, w / 2f, h * 0.520f)
            drawSceneHomeIcons(canvas, w, h, 1f)
            drawSceneHomeDock(canvas, w, h, 1f)
            canvas.restoreToCount(homeLayer)
        }
        // The clock is drawn after both UI layers so neither covers it; its pose comes from
        // clockMachine.
        drawSceneClock(canvas, w, h, p)
        // The gesture bar follows the stronger of the two UI layers, at 70% of that layer's alpha.
        if (maxOf(layers.lockAlpha, layers.homeAlpha) > 0.002f) {
            drawGestureBar(canvas, w, h, maxOf(layers.lockAlpha, layers.homeAlpha) * 0.7f)
        }
        // The vignette is drawn last, so it darkens every earlier layer, the clock included.
        drawVignette(canvas, w, h)
    }

    /** 镜头风格：壁纸底 + AOD 镜头层 + 锁屏 / 桌面层。 */
    private fun drawSailScene(canvas: Canvas, w: Float, h: Float, u: Float, spec: AodSceneSpec) {
        // The lens centers on the AOD clock anchor, defaulting to (0.5, 0.6) when the spec has
        // none.
        val anchor = spec.clockAnchors[SceneState.AOD]
        val anchorX = anchor?.centerX ?: 0.5f
        val anchorY = anchor?.centerY ?: 0.6f
        // Scale for the expanded lens, computed from the phone's height-to-width ratio.
        val expandedScale = SailLensMotion.expandedScale(h / w)
        // Same mode priority as sampleLayers: scrub first, then transition, then static scene.
        when {
            scrubP >= 0f -> SailLensMotion.sampleTimeline(scrubP, anchorX, anchorY, expandedScale, lensPose)
            edge != null -> SailLensMotion.sample(edge!!, t, anchorX, anchorY, expandedScale, lensPose)
            else -> SailLensMotion.sampleStatic(scene, anchorX, anchorY, expandedScale, lensPose)
        }
        // There is no camera pan here, and a wallpaper is used only if it is enabled; without an
        // image, the ambient wallpaper is drawn.
        val image = (if (useSystemWallpaper) wallpaper else null) ?: sceneSky
        if (image != null) {
            drawBitmapCover(canvas, image, w, h, layers.wallpaperScale, 0f, 0f)
        } else {
            drawAmbientWallpaper(canvas, w, h)
        }
        // While the lens layer is visible the frame loop must keep running. The layer is filled
        // black before the lens is drawn, so at aodAlpha 1 the wallpaper is fully hidden, and at
        // values in between it shows through.
        if (layers.aodAlpha > 0.002f) {
            lensSpinning = true
            val lensLayer = canvas.saveLayerAlpha(0f, 0f, w, h, (layers.aodAlpha * 255f).toInt())
            fill.style = Paint.Style.FILL
            fill.shader = null
            fill.color = 0xFF000000.toInt()
            canvas.drawRect(0f, 0f, w, h, fill)
            lensRenderer.draw(canvas, w, h, lensPose, lensAngleDeg)
            canvas.restoreToCount(lensLayer)
        }
        // The dim overlay is skipped when the lens layer is fully opaque, since nothing beneath it
        // would show.
        if (layers.aodAlpha < 0.999f) {
            fill.style = Paint.Style.FILL
            fill.shader = null
            fill.color = alphaColor(0xFF02040A.toInt(), layers.dim)
            canvas.drawRect(0f, 0f, w, h, fill)
        }
        if (layers.lockAlpha > 0.002f) {
            val lockLayer = canvas.saveLayerAlpha(0f, 0f, w, h, (layers.lockAlpha * 255f).toInt())
            canvas.scale(layers.lockScale, layers.lockScale, w / 2f, h * 0.400f)
            drawLockOverlay(canvas, w, h, 1f, lockShiftDp(u))
            canvas.restoreToCount(lockLayer)
        }
        if (layers.homeAlpha > 0.002f) {
            val homeLayer = canvas.saveLayerAlpha(0f, 0f, w, h, (layers.homeAlpha * 255f).toInt())
            canvas.scale(layers.homeScale, layers.homeScale, w / 2f, h * 0.520f)
            drawSceneHomeIcons(canvas, w, h, 1f)
            drawSceneHomeDock(canvas, w, h, 1f)
            canvas.restoreToCount(homeLayer)
        }
        // The clock is drawn over the lock and home layers, as in drawSceneWorld; this path draws
        // no vignette.
        drawSceneClock(canvas, w, h, u)
        if (maxOf(layers.lockAlpha, layers.homeAlpha) > 0.002f) {
            drawGestureBar(canvas, w, h, maxOf(layers.lockAlpha, layers.homeAlpha) * 0.7f)
        }
    }

    /**
     * Writes the current layer values into layers, choosing scrub, transition or static sampling
     * in that order.
     */
    private fun sampleLayers() {
        when {
            scrubP >= 0f -> SystemSceneMotion.sampleTimeline(scrubP, layers)
            edge != null -> SystemSceneMotion.sample(edge!!, t, layers)
            else -> SystemSceneMotion.sampleStatic(scene, layers)
        }
    }

    /** cover 等比铺满 + zoom 轻推轨。 */
    private fun drawBitmapCover(
        canvas: Canvas,
        bmp: Bitmap,
        w: Float,
        h: Float,
        zoom: Float,
        offsetX: Float,
        offsetY: Float,
    ) {
        // Cover fit: the larger of the two scale ratios makes the image fill the box, zoom then
        // enlarges it about the center, and the offsets pan it. Example: a 1000×2000 bitmap in a
        // 600×1300 box scales by max(0.6, 0.65) = 0.65 to 650×1300, overhanging 25 px on each
        // side.
        val bw = bmp.width.toFloat()
        val bh = bmp.height.toFloat()
        val scale = maxOf(w / bw, h / bh) * zoom
        val sw = bw * scale
        val sh = bh * scale
        src.set(0, 0, bmp.width, bmp.height)
        dst.set(
            (w - sw) / 2f + offsetX,
            (h - sh) / 2f + offsetY,
            (w + sw) / 2f + offsetX,
            (h + sh) / 2f + offsetY,
        )
        // Uses the shared fill paint, whose shader the callers have left null.
        canvas.drawBitmap(bmp, src, dst, fill)
    }

    /** 系统状态驱动的天空渐变（无场景图时的程序化兜底）。 */
    private fun drawSceneSky(canvas: Canvas, w: Float, h: Float, u: Float) {
        // Each gradient stop moves from its night color through its mid color to its day color as
        // u goes from 0 to 1.
        val top = mix3(0xFF03050A.toInt(), 0xFF060B16.toInt(), 0xFF0A1426.toInt(), u)
        val mid1 = mix3(0xFF070D18.toInt(), 0xFF0C1626.toInt(), 0xFF132340.toInt(), u)
        val mid2 = mix3(0xFF0F1A2B.toInt(), 0xFF1B2C49.toInt(), 0xFF2B4268.toInt(), u)
        val bottom = mix3(0xFF1B2739.toInt(), 0xFF2C4467.toInt(), 0xFF48678F.toInt(), u)
        fill.style = Paint.Style.FILL
        fill.shader = LinearGradient(
            0f, 0f, 0f, h,
            intArrayOf(top, mid1, mid2, bottom),
            floatArrayOf(0f, 0.46f, 0.80f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, w, h, fill)
        fill.shader = null
        // Two faint glows: one centered below the bottom edge and one at the upper right.
        radial(canvas, w * 0.5f, h * 1.04f, w * 0.85f, alphaColor(0xFF9FB4D8.toInt(), 0.10f), 0x009FB4D8)
        radial(canvas, w * 0.76f, h * 0.30f, w * 0.7f, alphaColor(0xFF6E86B8.toInt(), 0.06f), 0x006E86B8)
    }

    /** Milky-way band behind the landscape. */
    private fun drawMilkyWay(canvas: Canvas, w: Float, h: Float) {
        // Band opacity falls as scene light rises: light 0 gives 0.55, and light 1 gives 0.15·0.55
        // ≈ 0.083.
        val cloudAlpha = (1f - sceneSample.light * 0.85f).coerceIn(0.05f, 1f) * 0.55f
        val ckpt = canvas.save()
        // The band is rotated 24° counter-clockwise about (0.52w, 0.34h). Its rect spans
        // −0.3w..1.3w, so the tilted band still reaches both edges.
        canvas.rotate(-24f, w * 0.52f, h * 0.34f)
        fill.style = Paint.Style.FILL
        fill.shader = LinearGradient(
            0f,
            h * 0.16f,
            0f,
            h * 0.52f,
            intArrayOf(
                0x00B9D0FF,
                Color.argb((58 * cloudAlpha).toInt(), 205, 219, 245),
                Color.argb((34 * cloudAlpha).toInt(), 205, 219, 245),
                0x00B9D0FF,
            ),
            floatArrayOf(0f, 0.32f, 0.62f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(-w * 0.30f, h * 0.16f, w * 1.30f, h * 0.52f, fill)
        fill.shader = null
        canvas.restoreToCount(ckpt)
    }

    private fun drawSceneStars(canvas: Canvas, w: Float, h: Float) {
        // Stars dim in daylight, and light 1 leaves 0.14 of their brightness. Their positions zoom
        // about the center by cameraScale and shift opposite to the camera for parallax.
        val daylight = (1f - sceneSample.light * 0.86f).coerceIn(0.06f, 1f)
        val zoom = sceneSample.cameraScale
        val parallaxX = (0.5f - sceneSample.cameraX) * w * 0.20f
        val parallaxY = (0.5f - sceneSample.cameraY) * h * 0.12f
        fill.style = Paint.Style.FILL
        fill.shader = null
        for (i in stars.indices step 4) {
            val y = stars[i + 1]
            val depth = stars[i + 3]
            // Stars below 0.46h fade toward the horizon: y 0.53 gives 1 − 0.5·0.82 = 0.59, and the
            // lowest possible y of 0.6 gives 0.18.
            val fade = if (y > 0.46f) 1f - ((y - 0.46f) / 0.14f) * 0.82f else 1f
            val alpha = (daylight * depth * fade * 255f).toInt().coerceIn(0, 255)
            // Alpha of 4 or less is skipped as practically invisible, which saves the draw calls.
            if (alpha <= 4) continue
            val cx = ((stars[i] - 0.5f) * zoom + 0.5f) * w + parallaxX
            val cy = ((stars[i + 1] - 0.5f) * zoom + 0.5f) * h + parallaxY
            // The radius in pixels scales with density and uiScale, so a size factor of 1.0 at
            // density 3 and uiScale 0.59 gives about 0.49 px.
            val radius = stars[i + 2] * 0.55f * density * uiScale * 0.5f
            fill.color = Color.argb(alpha, 226, 236, 252)
            canvas.drawCircle(cx, cy, radius, fill)
            // Only the nearest stars, with depth above 0.9, get a soft halo at 3.2 times the
            // radius and one eighth of the alpha.
            if (depth > 0.9f) {
                fill.color = Color.argb(alpha / 8, 210, 228, 255)
                canvas.drawCircle(cx, cy, radius * 3.2f, fill)
            }
        }
    }

    /** 多层云：视差位移 + 纵向压扁的径向渐变。 */
    private fun drawClouds(canvas: Canvas, w: Float, h: Float, strength: Float, layer: Int) {
        // Cloud offsets move opposite to the camera. Layer 0 moves less than layer 1, so the two
        // layers read as different depths.
        val drift = (0.5f - sceneSample.cameraX) * w * 0.34f
        val lift = (0.5f - sceneSample.cameraY) * h * 0.16f
        // 云丝带：逐块径向渐变 + 纵向压扁
        var i = 0
        while (i < cloudBlobs.size) {
            val cx = cloudBlobs[i] * w + drift * if (layer == 0) 0.65f else 1f
            val cy = cloudBlobs[i + 1] * h + lift * if (layer == 0) 0.5f else 0.8f
            val rx = cloudBlobs[i + 2] * w
            // Each blob is an ellipse 0.17 times as tall as it is wide: the circle of radius rx is
            // drawn under a vertical scale of ry/rx.
            val ry = rx * 0.17f
            // For the same strength, layer 1 clouds are drawn at 80% of layer 0's alpha.
            val alpha = cloudBlobs[i + 3] * strength * if (layer == 0) 1f else 0.8f
            if (alpha > 0.002f) {
                val ckpt = canvas.save()
                canvas.translate(cx, cy)
                canvas.scale(1f, ry / rx)
                fill.style = Paint.Style.FILL
                fill.shader = RadialGradient(
                    0f, 0f, rx,
                    intArrayOf(
                        Color.argb((alpha * 255f).toInt(), 158, 176, 208),
                        Color.argb((alpha * 120f).toInt(), 138, 156, 190),
                        0x0080919F,
                    ),
                    floatArrayOf(0f, 0.58f, 1f),
                    Shader.TileMode.CLAMP,
                )
                canvas.drawCircle(0f, 0f, rx, fill)
                fill.shader = null
                canvas.restoreToCount(ckpt)
            }
            i += 4
        }
    }

    /** 双层山脊 + 视差。 */
    private fun drawMountains(canvas: Canvas, w: Float, h: Float, u: Float) {
        // Both ridges shift vertically by the camera's distance from 0.47 of the height, times
        // 0.42h. For example, cameraY 0.37 on a 1300 px phone lowers them by 0.1·1300·0.42 ≈ 55
        // px.
        val drift = (0.47f - sceneSample.cameraY) * h * 0.42f
        // 远脊
        val backA = mix3(0xFF0B1220.toInt(), 0xFF101A2D.toInt(), 0xFF16233C.toInt(), u)
        val backB = mix3(0xFF05080F.toInt(), 0xFF080C15.toInt(), 0xFF0A1020.toInt(), u)
        // buildRidge writes into the shared path, which is filled at once before the next build
        // overwrites it. The far ridge is drawn first so the near ridge covers it.
        buildRidge(backRidge, w, h, drift)
        fill.style = Paint.Style.FILL
        fill.shader = LinearGradient(
            0f, h * 0.66f + drift, 0f, h, intArrayOf(backA, backB), null, Shader.TileMode.CLAMP,
        )
        canvas.drawPath(path, fill)
        fill.shader = null
        // 前脊
        val frontA = mix3(0xFF060A10.toInt(), 0xFF080D16.toInt(), 0xFF0C1220.toInt(), u)
        val frontB = 0xFF010204.toInt()
        buildRidge(frontRidge, w, h, drift)
        fill.style = Paint.Style.FILL
        fill.shader = LinearGradient(
            0f, h * 0.78f + drift, 0f, h, intArrayOf(frontA, frontB), null, Shader.TileMode.CLAMP,
        )
        canvas.drawPath(path, fill)
        fill.shader = null
    }

    /** 由顶点数组构建山脊路径（横向 -0.06–1.06 超出，覆盖平移）。 */
    private fun buildRidge(ridge: FloatArray, w: Float, h: Float, dy: Float) {
        // Starts below and left of the view, so the filled shape has no visible edge even after
        // the drift shift.
        path.reset()
        path.moveTo(-w * 0.06f, h * 1.06f)
        path.lineTo(-w * 0.06f, ridge[1] * h + dy)
        var i = 2
        // Each step draws a cubic from the current point to the next vertex, with both control
        // points at the horizontal midpoint, which gives flat tangents at every vertex. Seven
        // vertices give six curves.
        while (i < ridge.size) {
            val px = ridge[i - 2] * w
            val py = ridge[i - 1] * h + dy
            val nx = ridge[i] * w
            val ny = ridge[i + 1] * h + dy
            val cx = (px + nx) / 2f
            path.cubicTo(cx, py, cx, ny, nx, ny)
            i += 2
        }
        // Closes through a bottom-right corner outside the view, so the ridge is filled down to
        // the bottom.
        path.lineTo(w * 1.06f, h * 1.06f)
        path.close()
    }

    /** 写实月亮：辉光 → 球面光照 → 月海斑驳 → 环形山 → 大气沿。 */
    private fun drawSceneMoon(canvas: Canvas, w: Float, h: Float, pose: ElementPose) {
        // Moon size and position come from the sampled element pose: the radius is 0.355w times
        // pose.scale, and the center is at (pose.x·w, pose.y·h).
        val radius = w * 0.355f * pose.scale
        val cx = w * pose.x
        val cy = h * pose.y
        // 大气辉光
        radial(canvas, cx, cy, radius * 2.0f, alphaColor(0xFFA7C2EE.toInt(), 0.07f), 0x00A7C2EE)
        radial(canvas, cx, cy, radius * 1.15f, alphaColor(0xFFDCE7F7.toInt(), 0.11f), 0x00DCE7F7)
        // 球面底：白 → 暖灰（左上受光）
        fill.style = Paint.Style.FILL
        // Lit from the upper left: the gradient center is offset by −0.30r horizontally and −0.38r
        // vertically, and its 1.3r radius pushes the darkest stop past the far edge.
        fill.shader = RadialGradient(
            cx - radius * 0.30f, cy - radius * 0.38f, radius * 1.3f,
            intArrayOf(
                0xFFFFFFFF.toInt(), 0xFFFEF9EF.toInt(), 0xFFF1E7D5.toInt(),
                0xFFD5C8B2.toInt(), 0xFFA79B87.toInt(), 0xFF6E665A.toInt(),
            ),
            floatArrayOf(0f, 0.22f, 0.46f, 0.66f, 0.85f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, radius, fill)
        fill.shader = null
        // 裁剪到月面内的月海暗纹。
        path.reset()
        path.addCircle(cx, cy, radius, Path.Direction.CW)
        // Everything until restoreToCount(maria) is clipped to the disc, so dark patches, craters
        // and shading never spill outside the moon.
        val maria = canvas.save()
        canvas.clipPath(path)
        radial(canvas, cx - radius * 0.28f, cy - radius * 0.06f, radius * 0.58f, 0x3D2A2519, 0x00272319)
        radial(canvas, cx + radius * 0.22f, cy + radius * 0.32f, radius * 0.50f, 0x382A2519, 0x00272319)
        radial(canvas, cx + radius * 0.32f, cy - radius * 0.24f, radius * 0.42f, 0x2B2A2519, 0x00272319)
        radial(canvas, cx - radius * 0.46f, cy + radius * 0.34f, radius * 0.46f, 0x33262118, 0x00262118)
        var c = 0
        // Each crater is a radial shade 1.55 times its mark radius, darkest at the center, with
        // the marks scaled by the moon radius.
        while (c < moonMarks.size) {
            val cx0 = cx + moonMarks[c] * radius
            val cy0 = cy + moonMarks[c + 1] * radius
            val rr = moonMarks[c + 2] * radius
            val dark = moonMarks[c + 3]
            fill.style = Paint.Style.FILL
            fill.shader = RadialGradient(
                cx0, cy0, rr * 1.55f,
                intArrayOf(Color.argb((dark * 255f).toInt(), 68, 60, 49), Color.argb((dark * 70f).toInt(), 124, 113, 96), 0x00786E60),
                floatArrayOf(0f, 0.48f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(cx0, cy0, rr * 1.55f, fill)
            fill.shader = null
            c += 4
        }
        // 高光与晨昏线阴影。
        radial(canvas, cx - radius * 0.44f, cy - radius * 0.50f, radius * 0.86f, 0x24FFFFFF, 0x00FFFFFF)
        // A linear shade from upper right to lower left, followed by a dark radial patch at the
        // lower right, together form the terminator.
        fill.shader = LinearGradient(
            cx + radius * 0.95f, cy - radius * 0.75f,
            cx - radius * 0.85f, cy + radius * 0.95f,
            intArrayOf(0x00000000, 0x12000000, 0x8F05070C.toInt()),
            floatArrayOf(0f, 0.42f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, radius, fill)
        fill.shader = null
        fill.shader = RadialGradient(
            cx + radius * 0.52f, cy + radius * 0.42f, radius * 1.18f,
            intArrayOf(0xE60A0E16.toInt(), 0xC80A0E16.toInt(), 0x000A0E16),
            floatArrayOf(0f, 0.62f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, radius, fill)
        fill.shader = null
        canvas.restoreToCount(maria)
        // 大气轮廓
        stroke.style = Paint.Style.STROKE
        stroke.strokeWidth = dp(1.2f)
        stroke.shader = LinearGradient(
            cx - radius, cy - radius, cx + radius, cy + radius,
            intArrayOf(0x33FFFFFF, 0x0DFFFFFF, 0x00FFFFFF),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )
        // The 1.2 dp rim is centered 0.6 dp inside the edge, so its outer side meets the edge of
        // the disc.
        canvas.drawCircle(cx, cy, radius - dp(0.6f), stroke)
        stroke.shader = null
        // 月下方的受光辉晕（椭圆裁剪）
        path.reset()
        // The glow under the moon is clipped to an oval band from 0.42r to 0.92r below the center.
        path.addOval(r(cx - radius * 1.05f, cy + radius * 0.42f, cx + radius * 1.05f, cy + radius * 0.92f), Path.Direction.CW)
        val cone = canvas.save()
        canvas.clipPath(path)
        fill.style = Paint.Style.FILL
        fill.shader = RadialGradient(
            cx, cy + radius * 0.64f, radius * 0.9f,
            intArrayOf(Color.argb(46, 168, 186, 218), Color.argb(20, 150, 168, 200), 0x0096A8C8),
            floatArrayOf(0f, 0.6f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy + radius * 0.64f, radius * 0.9f, fill)
        fill.shader = null
        canvas.restoreToCount(cone)
    }

    /** HOME 图标区（天气、图标网格、页码点），与 [drawSceneHomeDock] 分层。 */
    private fun drawSceneHomeIcons(canvas: Canvas, w: Float, h: Float, alpha: Float) {
        // Matches drawHome's layout: the dock top is at 0.686h and the grid ends 30 dp above it.
        val srcY = h * 0.686f
        // A plain save is used at full alpha, so restoreToCount always has a matching entry.
        val layer = if (alpha < 0.999f) {
            canvas.saveLayerAlpha(0f, 0f, w, h, (alpha * 255f).toInt())
        } else {
            canvas.save()
        }
        // Slight grow-in with alpha: the scale is 0.97 at alpha 0 and 1.0 at alpha 1.
        val scale = 0.97f + 0.03f * alpha.coerceIn(0f, 1f)
        canvas.scale(scale, scale, w / 2f, h * 0.520f)
        drawHomeWeather(canvas, w, h)
        drawAppGrid(canvas, w, h * 0.268f, srcY - dp(30f))
        drawHomeDots(canvas, w, srcY)
        canvas.restoreToCount(layer)
    }

    /** HOME 停泊坞。 */
    private fun drawSceneHomeDock(canvas: Canvas, w: Float, h: Float, alpha: Float) {
        val alphaInt = (alpha * 255f).toInt()
        val layer = if (alpha < 0.999f) {
            canvas.saveLayerAlpha(0f, 0f, w, h, alphaInt)
        } else {
            canvas.save()
        }
        // The dock is drawn at 0.686h with a height of 0.098h, the same as in drawHome.
        drawDock(canvas, w, h * 0.686f, h * 0.098f)
        canvas.restoreToCount(layer)
    }

    /** 场景时钟：姿态取自 [ClockStateMachine]。 */
    private fun drawSceneClock(canvas: Canvas, w: Float, h: Float, u: Float) {
        val cp: ClockPose = clockMachine.pose
        // Returns early when the clock machine reports the clock as hidden.
        if (!cp.visible) return
        // The size is 0.145h, scaled by the pose scale and the sampled aodClockScale.
        val size = h * 0.145f * cp.scale * layers.aodClockScale
        val cx = w * cp.centerX
        val cy = h * cp.centerY
        // The clock tint brightens with the timeline position u through mix3.
        val color = mix3(0xFFC9D4E2.toInt(), 0xFFF0F4F8.toInt(), 0xFFF5F8FB.toInt(), u)
        // sl and rotSave stay -1 when no layer or rotation save was made, so only real saves are
        // restored, with the rotation restored first.
        val sl = if (cp.alpha < 0.999f) {
            canvas.saveLayerAlpha(0f, 0f, w, h, (cp.alpha.coerceIn(0f, 1f) * 255f).toInt())
        } else {
            -1
        }
        var rotSave = -1
        if (cp.rotationDeg != 0f) {
            rotSave = canvas.save()
            canvas.rotate(cp.rotationDeg, cx, cy)
        }
        drawClockBlock(canvas, cx, cy, size, color, 0.62f)
        if (rotSave >= 0) canvas.restoreToCount(rotSave)
        if (sl >= 0) canvas.restoreToCount(sl)
    }

    private fun drawClockBlock(canvas: Canvas, cx: Float, cy: Float, size: Float, color: Int, dateAlpha: Float) {
        // Reading vendorClock here triggers its lazy load on the first clock draw.
        text.typeface = vendorClock ?: clockThin
        text.textSize = size
        text.letterSpacing = -0.018f
        text.textAlign = Paint.Align.CENTER
        text.color = color
        text.alpha = 255
        val timeMetrics = text.fontMetrics
        // Subtracting half of ascent plus descent centers the glyph box on cy, because ascent is
        // negative. The date baseline then sits 0.64 of the size below.
        canvas.drawText(timeText, cx, cy - (timeMetrics.ascent + timeMetrics.descent) / 2f, text)

        text.typeface = sansMedium
        text.textSize = size * 0.132f
        text.letterSpacing = 0.10f
        text.color = 0xFFE7EDF4.toInt()
        // Setting the color also resets the paint's alpha, so the date alpha is applied afterwards
        // and set back to 255 for later text.
        text.alpha = (dateAlpha.coerceIn(0f, 1f) * 255f).toInt()
        canvas.drawText(dateText, cx, cy + size * 0.64f, text)
        text.alpha = 255
    }

    /** 锁屏元素层随时间轴 u 的纵向位移。 */
    private fun lockShiftDp(u: Float): Float = when {
        // Lock UI offset: 12 dp down until u reaches 0.30, easing to 0 by 0.42, held at 0, then
        // sliding up to −24 dp between 0.62 and 0.68. Example: u 0.36 gives 6 dp, and u 0.65 gives
        // −12 dp.
        u < 0.30f -> dp(12f)
        u < 0.42f -> dp(12f) * (1f - (u - 0.30f) / 0.12f)
        u > 0.62f -> -dp(24f) * ((u - 0.62f) / 0.06f).coerceIn(0f, 1f)
        else -> 0f
    }

    /**
     * 锁屏元素层：天气 | 城市 / 两张通知卡 / 音乐卡。
     */
    private fun drawLockOverlay(canvas: Canvas, w: Float, h: Float, alpha: Float, shift: Float = 0f) {
        // The layer is always made so that the translate by shift is undone with it. The weather
        // row, two notification cards and the music card follow from top to bottom.
        val a = (alpha.coerceIn(0f, 1f) * 255f).toInt()
        val ckpt = canvas.saveLayerAlpha(0f, 0f, w, h, a)
        if (shift != 0f) canvas.translate(0f, shift)

        // Sun icon: a disc of 9 dp radius, 24 dp from the left, with eight rays every 45° running
        // from 2.5 dp to 5 dp outside it.
        val pistilY = h * 0.375f
        val pistilR = dp(9f)
        val pistilX = dp(24f) + pistilR
        fill.style = Paint.Style.FILL
        fill.shader = null
        fill.color = 0xFFFFD479.toInt()
        canvas.drawCircle(pistilX, pistilY - dp(1f), pistilR, fill)
        stroke.style = Paint.Style.STROKE
        stroke.strokeWidth = dp(1.2f)
        stroke.shader = null
        stroke.pathEffect = null
        stroke.color = alphaColor(0xFFFFD479.toInt(), 0.55f)
        var ray = 0
        while (ray < 8) {
            val ang = Math.toRadians((ray * 45).toDouble())
            val cosA = cos(ang).toFloat()
            val sinA = sin(ang).toFloat()
            canvas.drawLine(
                pistilX + (pistilR + dp(2.5f)) * cosA,
                pistilY - dp(1f) + (pistilR + dp(2.5f)) * sinA,
                pistilX + (pistilR + dp(5f)) * cosA,
                pistilY - dp(1f) + (pistilR + dp(5f)) * sinA,
                stroke,
            )
            ray++
        }
        text.typeface = sansMedium
        text.textSize = sp(14f)
        text.letterSpacing = 0.02f
        text.textAlign = Paint.Align.LEFT
        text.color = 0xFFF2F6FA.toInt()
        canvas.drawText("晴 13°", pistilX + pistilR + dp(28f), pistilY + dp(5f), text)
        text.typeface = sans
        text.textSize = sp(12f)
        text.letterSpacing = 0.04f
        text.textAlign = Paint.Align.RIGHT
        text.color = 0x9FE8EEF5.toInt()
        canvas.drawText("北京市", w - dp(24f), pistilY + dp(5f), text)
        // Left alignment is restored because the city label left the shared text paint
        // right-aligned.
        text.textAlign = Paint.Align.LEFT

        drawNotificationCard(canvas, w, h * 0.415f, 0)
        drawNotificationCard(canvas, w, h * 0.523f, 1)
        drawMusicCard(canvas, w, h * 0.635f)

        canvas.restoreToCount(ckpt)
    }

    private fun drawNotificationCard(canvas: Canvas, w: Float, y: Float, index: Int) {
        // Card 64 dp tall, inset 16 dp. The index picks the icon and label from previewApps and
        // which of two fixed texts and times is shown; card 0 is slightly brighter.
        val cardH = dp(64f)
        val left = dp(16f)
        val right = w - dp(16f)
        fill.style = Paint.Style.FILL
        fill.shader = null
        fill.color = if (index == 0) 0x26FFFFFF else 0x1CFFFFFF
        canvas.drawRoundRect(r(left, y, right, y + cardH), dp(22f), dp(22f), fill)
        stroke.style = Paint.Style.STROKE
        stroke.strokeWidth = dp(1f)
        stroke.pathEffect = null
        stroke.color = if (index == 0) 0x2BFFFFFF else 0x1FFFFFFF
        canvas.drawRoundRect(r(left, y, right, y + cardH), dp(22f), dp(22f), stroke)

        // 应用图标
        val avatarSize = dp(34f)
        val avatarLeft = left + dp(20f)
        val avatarCx = avatarLeft + avatarSize / 2f
        drawAppIcon(canvas, index, avatarCx, y + cardH / 2f, avatarSize)

        text.typeface = sansMedium
        text.textSize = sp(13f)
        text.letterSpacing = 0.02f
        text.textAlign = Paint.Align.LEFT
        text.color = 0xFFF4F7FA.toInt()
        // Uses the installed app's label once it has loaded, and the built-in label otherwise.
        canvas.drawText(
            appLabels.getOrNull(index) ?: previewApps[index].label,
            avatarCx + avatarSize / 2f + dp(12f),
            y + dp(25f),
            text,
        )
        text.typeface = sans
        text.textSize = sp(11.5f)
        text.letterSpacing = 0f
        text.color = 0xB3E8EEF5.toInt()
        canvas.drawText(
            if (index == 0) "妈：记得按时吃饭" else "有 2 条新内容待查看",
            avatarCx + avatarSize / 2f + dp(12f),
            y + dp(25f) + dp(17f),
            text,
        )
        text.typeface = sans
        text.textSize = sp(10.5f)
        text.textAlign = Paint.Align.RIGHT
        text.color = 0x80FFFFFF.toInt()
        canvas.drawText(
            if (index == 0) "现在" else "8 分钟前",
            right - dp(16f),
            y + dp(25f) - dp(2f),
            text,
        )
        // Resets alignment for the next user of the shared paint.
        text.textAlign = Paint.Align.LEFT
    }

    /**
     * Music card 62 dp tall: a gradient art tile with a note glyph, two lines of text and a play
     * triangle at the right end.
     */
    private fun drawMusicCard(canvas: Canvas, w: Float, y: Float) {
        val cardH = dp(62f)
        val left = dp(16f)
        val right = w - dp(16f)
        fill.style = Paint.Style.FILL
        fill.shader = null
        fill.color = 0x1AFFFFFF
        canvas.drawRoundRect(r(left, y, right, y + cardH), dp(22f), dp(22f), fill)
        stroke.style = Paint.Style.STROKE
        stroke.strokeWidth = dp(1f)
        stroke.pathEffect = null
        stroke.color = 0x1FFFFFFF
        canvas.drawRoundRect(r(left, y, right, y + cardH), dp(22f), dp(22f), stroke)

        val artSize = dp(40f)
        val artLeft = left + dp(16f)
        val artCx = artLeft + artSize / 2f
        val artCy = y + cardH / 2f
        fill.shader = LinearGradient(
            artCx - artSize / 2f,
            artCy - artSize / 2f,
            artCx + artSize / 2f,
            artCy + artSize / 2f,
            intArrayOf(0xFF8FA3E0.toInt(), 0xFF44559A.toInt()),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(
            r(artCx - artSize / 2f, artCy - artSize / 2f, artCx + artSize / 2f, artCy + artSize / 2f),
            dp(11f),
            dp(11f),
            fill,
        )
        fill.shader = null
        text.typeface = sansMedium
        text.textSize = sp(16f)
        text.letterSpacing = 0f
        text.textAlign = Paint.Align.CENTER
        text.color = 0xE6FFFFFF.toInt()
        canvas.drawText("♪", artCx, artCy + sp(6f), text)
        text.textAlign = Paint.Align.LEFT

        text.typeface = sansMedium
        text.textSize = sp(13f)
        text.letterSpacing = 0.01f
        text.textAlign = Paint.Align.LEFT
        text.color = 0xFFF2F6FA.toInt()
        val textLeft = artCx + artSize / 2f + dp(12f)
        canvas.drawText("正在播放", textLeft, y + dp(26f), text)
        text.typeface = sans
        text.textSize = sp(11f)
        text.color = 0x99E8EEF5.toInt()
        canvas.drawText("轻音乐 · 夜航", textLeft, y + dp(43f), text)

        // 播放按钮（卡片右端）
        val btnX = right - dp(30f)
        fill.style = Paint.Style.FILL
        fill.color = 0xE6F2F6FA.toInt()
        // Right-pointing triangle, 10 dp wide and 12 dp tall, vertically centered on the art tile.
        path.reset()
        path.moveTo(btnX - dp(4f), artCy - dp(6f))
        path.lineTo(btnX + dp(6f), artCy)
        path.lineTo(btnX - dp(4f), artCy + dp(6f))
        path.close()
        canvas.drawPath(path, fill)
    }

    /**
     * A grid of 4 columns by 3 rows inside 12 dp margins, using previewApps 0–11 in row order.
     * Icons are 62% of the smaller cell side, and each cell centers its icon together with a 16 dp
     * label allowance.
     */
    private fun drawAppGrid(canvas: Canvas, w: Float, top: Float, bottom: Float) {
        val cellW = (w - dp(24f)) / 4
        val cellH = (bottom - top) / 3
        val iconSize = min(cellW * 0.62f, cellH * 0.62f)
        var index = 0
        for (row in 0 until 3) {
            for (col in 0 until 4) {
                val cx = dp(12f) + cellW * (col + 0.5f)
                val cy = top + cellH * row
                val iconTop = cy + (cellH - iconSize - dp(16f)) / 2f
                drawAppIcon(canvas, index, cx, iconTop + iconSize / 2f, iconSize)

                text.typeface = sans
                text.textSize = sp(9.5f)
                text.letterSpacing = 0.01f
                text.textAlign = Paint.Align.CENTER
                text.color = 0xE6FFFFFF.toInt()
                canvas.drawText(
                    appLabels.getOrNull(index) ?: previewApps[index].label,
                    cx,
                    iconTop + iconSize + dp(13f),
                    text,
                )
                index += 1
            }
        }
    }

    /**
     * Draws the loaded icon if there is one. Otherwise it draws a gradient rounded square with the
     * first character of the label, and nothing for an index outside previewApps.
     */
    private fun drawAppIcon(canvas: Canvas, index: Int, cx: Float, cy: Float, size: Float) {
        val icon = appIcons.getOrNull(index)
        if (icon != null) {
            val half = size / 2f
            // Drawable bounds are integer pixels, so the float center and size are truncated.
            icon.setBounds((cx - half).toInt(), (cy - half).toInt(), (cx + half).toInt(), (cy + half).toInt())
            icon.draw(canvas)
            return
        }
        val app = previewApps.getOrNull(index) ?: return
        fill.style = Paint.Style.FILL
        fill.shader = LinearGradient(
            cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f,
            intArrayOf(app.top, app.bottom), null, Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(
            r(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f),
            dp(13f), dp(13f), fill,
        )
        fill.shader = null
        text.typeface = sansMedium
        text.textSize = size * 0.34f
        text.letterSpacing = 0f
        text.textAlign = Paint.Align.CENTER
        text.color = 0xFFFFFFFF.toInt()
        canvas.drawText(app.label.take(1), cx, cy + size * 0.17f, text)
    }

    private fun drawHomeWeather(canvas: Canvas, w: Float, h: Float) {
        text.typeface = sans
        text.textSize = sp(11f)
        text.letterSpacing = 0.03f
        text.textAlign = Paint.Align.CENTER
        text.color = 0x99FFFFFF.toInt()
        canvas.drawText("晴 13° · 北京市", w / 2f, h * 0.192f, text)
    }

    /**
     * Page indicator: a pill 56 dp wide, 24 dp above the dock, holding four dots 8 dp apart with
     * the first one lit.
     */
    private fun drawHomeDots(canvas: Canvas, w: Float, dockTop: Float) {
        val dotsY = dockTop - dp(24f)
        fill.style = Paint.Style.FILL
        fill.shader = null
        fill.color = 0x14FFFFFF
        canvas.drawRoundRect(
            r(w / 2f - dp(28f), dotsY, w / 2f + dp(28f), dotsY + dp(18f)),
            dp(9f), dp(9f), fill,
        )
        for (i in 0 until 4) {
            fill.color = if (i == 0) 0xFFFFFFFF.toInt() else 0x59FFFFFF
            canvas.drawCircle(w / 2f - dp(11f) + dp(8f) * i, dotsY + dp(9f), dp(1.8f), fill)
        }
    }

    /**
     * size is the dock's height. Four icons from previewApps 12–15 sit centered in equal columns,
     * no larger than 58% of the height or 12.5% of the width.
     */
    private fun drawDock(canvas: Canvas, w: Float, dockTop: Float, size: Float) {
        fill.style = Paint.Style.FILL
        fill.shader = null
        fill.color = 0x1FFFFFFF
        canvas.drawRoundRect(
            r(dp(12f), dockTop, w - dp(12f), dockTop + size),
            dp(26f), dp(26f), fill,
        )
        stroke.style = Paint.Style.STROKE
        stroke.strokeWidth = dp(1f)
        stroke.pathEffect = null
        stroke.color = 0x17FFFFFF
        canvas.drawRoundRect(
            r(dp(12f), dockTop, w - dp(12f), dockTop + size),
            dp(26f), dp(26f), stroke,
        )
        val innerW = w - dp(24f)
        val colW = innerW / 4
        val iconSize = min(size * 0.58f, w * 0.125f)
        for (i in 0 until 4) {
            val cx = dp(12f) + colW * (i + 0.5f)
            drawAppIcon(canvas, 12 + i, cx, dockTop + size / 2f, iconSize)
        }
    }

    // ══════ 通用图层 ══════

    private fun drawBokeh(canvas: Canvas, w: Float, h: Float, strength: Float) {
        // Six fixed bokeh spots, each given as x and y fractions, a radius as a fraction of width
        // and a peak alpha that strength scales.
        val pts = floatArrayOf(
            0.18f, 0.24f, 0.030f, 0.050f,
            0.32f, 0.16f, 0.018f, 0.040f,
            0.74f, 0.34f, 0.026f, 0.045f,
            0.86f, 0.62f, 0.020f, 0.035f,
            0.44f, 0.82f, 0.024f, 0.040f,
            0.10f, 0.66f, 0.016f, 0.030f,
        )
        var i = 0
        while (i < pts.size) {
            val cx = w * pts[i]
            val cy = h * pts[i + 1]
            val rr = w * pts[i + 2]
            val alpha = pts[i + 3] * strength
            radial(canvas, cx, cy, rr, alphaColor(0xFFFFFFFF.toInt(), alpha), 0x00FFFFFF)
            i += 4
        }
    }

    /**
     * Fallback wallpaper for when no image is drawn: a dark diagonal gradient, four tinted glows
     * and bokeh at strength 0.80.
     */
    private fun drawAmbientWallpaper(canvas: Canvas, w: Float, h: Float) {
        fill.style = Paint.Style.FILL
        fill.shader = LinearGradient(
            0f, 0f, w * 0.32f, h,
            intArrayOf(0xFF101828.toInt(), 0xFF080C16.toInt(), 0xFF02040A.toInt()),
            floatArrayOf(0f, 0.52f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, w, h, fill)
        fill.shader = null
        radial(canvas, w * 0.24f, h * 0.30f, w * 0.68f, alphaColor(0xFF6E7FC6.toInt(), 0.20f), 0x006E7FC6)
        radial(canvas, w * 0.82f, h * 0.20f, w * 0.62f, alphaColor(0xFF3E6FD1.toInt(), 0.18f), 0x003E6FD1)
        radial(canvas, w * 0.64f, h * 0.88f, w * 0.72f, alphaColor(0xFF2E7F88.toInt(), 0.13f), 0x002E7F88)
        radial(canvas, w * 0.12f, h * 0.94f, w * 0.46f, alphaColor(0xFF8A6A3E.toInt(), 0.10f), 0x008A6A3E)
        drawBokeh(canvas, w, h, strength = 0.80f)
    }

    /** 底部系统手势条。 */
    private fun drawGestureBar(canvas: Canvas, w: Float, h: Float, alpha: Float) {
        fill.style = Paint.Style.FILL
        fill.shader = null
        // Alpha is capped at 220 of 255, even at full strength.
        fill.color = Color.argb((alpha.coerceIn(0f, 1f) * 220f).toInt(), 255, 255, 255)
        val barW = dp(116f)
        val barH = dp(4f)
        val centerY = h - dp(9f)
        canvas.drawRoundRect(
            r(w / 2f - barW / 2f, centerY - barH / 2f, w / 2f + barW / 2f, centerY + barH / 2f),
            barH / 2f, barH / 2f, fill,
        )
    }

    /**
     * Clear out to 62% of the radius, then darkening toward 40% black at 0.72 of the larger side.
     */
    private fun drawVignette(canvas: Canvas, w: Float, h: Float) {
        fill.style = Paint.Style.FILL
        fill.shader = RadialGradient(
            w / 2f, h * 0.46f, maxOf(w, h) * 0.72f,
            intArrayOf(0x00000000, 0x00000000, 0x66000000),
            floatArrayOf(0f, 0.62f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, w, h, fill)
        fill.shader = null
    }

    // ══════ 工具 ══════

    /** 两色按 ARGB 通道线性插值。 */
    private fun lerpColor(a: Int, b: Int, t: Float): Int {
        // Each channel is interpolated separately and truncated; k is clamped, so a t outside 0..1
        // gives an end color.
        val k = t.coerceIn(0f, 1f)
        val aa = Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * k
        val rr = Color.red(a) + (Color.red(b) - Color.red(a)) * k
        val gg = Color.green(a) + (Color.green(b) - Color.green(a)) * k
        val bb = Color.blue(a) + (Color.blue(b) - Color.blue(a)) * k
        return Color.argb(aa.toInt(), rr.toInt(), gg.toInt(), bb.toInt())
    }

    /** 三色分段插值：u=0 → night，0.5 → mid，1 → day。 */
    private fun mix3(night: Int, mid: Int, day: Int, u: Float): Int =
        if (u <= 0.5f) lerpColor(night, mid, u * 2f) else lerpColor(mid, day, (u - 0.5f) * 2f)

    private fun drawWallpaperBackground(
        canvas: Canvas,
        w: Float,
        h: Float,
        scrim: Float,
    ): Boolean {
        // Returns false, so the caller draws its own fallback, when there is no wallpaper or the
        // system wallpaper is turned off.
        val image = wallpaper ?: return false
        if (!useSystemWallpaper) return false

        fill.style = Paint.Style.FILL
        fill.shader = null
        fill.color = 0xFFFFFFFF.toInt()
        fill.alpha = 255

        // Cover fit with no zoom or pan, followed by a black scrim of the given strength; for
        // example, scrim 0.30 gives alpha 76.
        val zoom = maxOf(w / image.width, h / image.height)
        val bw = image.width * zoom
        val bh = image.height * zoom
        val left = (w - bw) / 2f
        val top = (h - bh) / 2f
        dst.set(left, top, left + bw, top + bh)
        src.set(0, 0, image.width, image.height)
        canvas.drawBitmap(image, src, dst, fill)
        fill.color = Color.argb((scrim.coerceIn(0f, 1f) * 255f).toInt(), 0, 0, 0)
        canvas.drawRect(0f, 0f, w, h, fill)
        return true
    }

    /**
     * Fills a circle with a gradient from inner at the center to outer at the rim, then clears the
     * shader so the shared paint is plain again.
     */
    private fun radial(canvas: Canvas, cx: Float, cy: Float, rr: Float, inner: Int, outer: Int) {
        fill.style = Paint.Style.FILL
        fill.shader = RadialGradient(cx, cy, rr, inner, outer, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, rr, fill)
        fill.shader = null
    }

    /**
     * Replaces the color's alpha instead of multiplying it: alpha 0.10 gives 25, whatever the
     * color's own alpha was.
     */
    private fun alphaColor(color: Int, alpha: Float): Int {
        val a = (alpha.coerceIn(0f, 1f) * 255f).toInt()
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * Follows the system 12/24-hour setting. In 12-hour mode hour 0 shows as 12 and 13:05 shows as
     * 1:05. The weekday comes from ISO day numbers 1 (Monday) to 7 (Sunday), with 7 handled by the
     * else branch.
     */
    private fun refreshTime() {
        val now = LocalDateTime.now()
        timeText = if (DateFormat.is24HourFormat(context)) {
            String.format("%02d:%02d", now.hour, now.minute)
        } else {
            val hour12 = (now.hour % 12).let { if (it == 0) 12 else it }
            String.format("%d:%02d", hour12, now.minute)
        }
        val weekday = when (now.dayOfWeek.value) {
            1 -> "周一"
            2 -> "周二"
            3 -> "周三"
            4 -> "周四"
            5 -> "周五"
            6 -> "周六"
            else -> "周日"
        }
        dateText = "${now.monthValue}月${now.dayOfMonth}日 $weekday"
    }

    private fun scheduleMinuteTick() {
        removeCallbacks(minuteTick)
        // Delay to the next whole minute of the wall clock: 45 000 ms into a minute gives 15 000
        // ms. Removing first keeps only one tick pending.
        val delay = 60_000L - System.currentTimeMillis() % 60_000L
        postDelayed(minuteTick, delay)
    }

    /**
     * Starts the loads and timers that need a window; the loaders return early if their work is
     * already done or running.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestAppIcons()
        requestSceneSky()
        syncLensSource()
        refreshTime()
        scheduleMinuteTick()
        if (style.id == AodStyleCatalog.ID_SAIL) scheduleLensTick()
    }

    /**
     * Stops both timers before detaching; lensTick also ends itself if it runs while the view is
     * detached.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(minuteTick)
        stopLensTick()
        super.onDetachedFromWindow()
    }

    /**
     * Looks up each package's icon and label on a daemon thread. A lookup that throws, for example
     * for an app that is not installed, leaves that slot null. The arrays are copied on the main
     * thread inside post, so drawing never sees them half written.
     */
    private fun requestAppIcons() {
        if (iconsRequested) return
        iconsRequested = true
        val pm = context.packageManager
        Thread({
            val icons = arrayOfNulls<Drawable>(previewApps.size)
            val labels = arrayOfNulls<String>(previewApps.size)
            for (i in previewApps.indices) {
                try {
                    val info = pm.getApplicationInfo(previewApps[i].pkg, 0)
                    icons[i] = pm.getApplicationIcon(info)
                    labels[i] = pm.getApplicationLabel(info).toString()
                } catch (_: Throwable) {
                    icons[i] = null
                    labels[i] = null
                }
            }
            post {
                for (i in icons.indices) {
                    appIcons[i] = icons[i]
                    appLabels[i] = labels[i]
                }
                invalidate()
            }
        }, "aod-app-icons").apply { isDaemon = true }.start()
    }

    /**
     * Takes whatever size the parent offers, ignoring the measure mode, with a floor of 1 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1)
        val height = MeasureSpec.getSize(heightMeasureSpec).coerceAtLeast(1)
        setMeasuredDimension(width, height)
    }

    /**
     * Sets screen and uiScale from the whole view; onDraw replaces both with phone-based values on
     * every draw.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        screen = ScreenMetrics(
            widthPx = w.toFloat(),
            heightPx = h.toFloat(),
            density = density,
        )
        uiScale = min(w.toFloat() / (360f * density), h.toFloat() / (800f * density)).coerceAtLeast(0.10f)
    }

    /**
     * Reuses one RectF, so a second call overwrites the first result.
     */
    private fun r(left: Float, top: Float, right: Float, bottom: Float) = rect.apply {
        set(left, top, right, bottom)
    }

    /**
     * dp here also applies uiScale: at density 3 and uiScale 0.5, dp(24) is 36 px.
     */
    private fun dp(value: Float) = value * density * uiScale

    /**
     * Like dp, but it uses scaledDensity, so it also follows the font-size setting.
     */
    private fun sp(value: Float) = value * scaled * uiScale

    /**
     * PREVIEW_ASPECT is width over height: onDraw fits the phone to it, and syncLensSource passes
     * it to the lens renderer.
     */
    private companion object {
        /** 预览机身宽高比（6:13）。 */
        const val PREVIEW_ASPECT = 0.46153846f
    }
}
