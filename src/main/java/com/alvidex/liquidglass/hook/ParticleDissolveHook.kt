/*
 * Plays a GPU particle dissolve for notification rows dismissed in the system UI process, leaving
 * the native removal in place. Hooks on swipe-gesture methods and on the row's performDismiss
 * record the row into a RenderNode. A single background thread turns that recording into a
 * downscaled hardware bitmap. Once the dismissal is committed and the bitmap exists, in whichever
 * order they arrive, a Dust drawable running a runtime shader goes on the root view's overlay
 * while the real row is hidden by alpha, and a Choreographer callback advances every Dust until it
 * ends. The weakly keyed main-thread maps captures, effects and shadeCloses hold the shared state,
 * and clear-all shade closing is held back up to 900 ms so running particles stay visible.
 */
package com.alvidex.liquidglass.hook

import android.animation.ValueAnimator
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorSpace
import android.graphics.HardwareRenderer
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.Choreographer
import android.view.View

import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.log.Lg

import io.github.libxposed.api.XposedInterface

import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.util.WeakHashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * The timing and geometry helpers up to install need no newer SDK; everything that touches
 * RuntimeShader or system UI classes sits in Api33 and is only reached after the SDK check.
 */
object ParticleDissolveHook {
    private const val TAG = "LiquidGlass"
    /**
     * Caps pending captures and playing effects at 8 each, and also sizes the snapshot worker's
     * queue.
     */
    const val MAX_ACTIVE = 8
    private const val THROTTLE_MS = 2000L
    /**
     * Keyed by message key; when it grows past 256 keys it is cleared wholesale, so a key may log
     * again before its interval has passed.
     */
    private val throttleAt = ConcurrentHashMap<String, Long>()
    /**
     * Drops a message whose key was logged less than intervalMs ago, measured in uptime, otherwise
     * records the time and logs it.
     */
    private fun logThrottled(key: String, msg: String, intervalMs: Long = THROTTLE_MS) {
        val now = SystemClock.uptimeMillis()
        val last = throttleAt[key]
        if (last != null && (now - last) < intervalMs) return
        throttleAt[key] = now
        if (throttleAt.size > 256) throttleAt.clear()
        Lg.i(TAG, "$key: $msg")
    }

    /**
     * Defaults to throttled logging; install swaps in the caller's diagnostics sink when one is
     * given.
     */
    private var reporter: ((String, String) -> Unit)? = { stage, detail -> logThrottled(stage, detail) }

    // 按滑动位移差修正快照的起始横坐标；位移不是有限值时保持原坐标。
    fun handoffX(capturedX: Float, recordRowTranslation: Float, currentTranslation: Float): Float {
        // abs(v) <= Float.MAX_VALUE is false for NaN and both infinities, so any non-finite
        // translation keeps capturedX. Example: captured 40, translation 0 at capture and 120 now
        // gives 160.
        if (!(abs(currentTranslation) <= Float.MAX_VALUE && abs(recordRowTranslation) <= Float.MAX_VALUE)) return capturedX
        return capturedX + currentTranslation - recordRowTranslation
    }

    // 已滑出的比例换算成粒子的起始进度。
    fun handoffProgress(translation: Float, width: Int): Float {
        // A zero width or a non-finite translation starts at 0.14. Example: translation -540 on a
        // 1080 row gives r = 0.5 and 0.14 + 0.12 = 0.26; a full swipe would give 0.38, capped to
        // 0.32.
        if (!(width > 0 && abs(translation) <= Float.MAX_VALUE)) return 0.14f
        val r = (abs(translation) / width).coerceIn(0f, 1f)
        return (0.14f + r * 0.24f).coerceAtMost(0.32f)
    }

    /**
     * Speed is clamped to 35..300 percent, so 100 gives 1100 ms, 35 gives 3142 ms and 300 gives
     * 366 ms.
     */
    fun durationMs(speed: Int): Long = 110_000L / speed.coerceIn(35, 300)

    // 一键清除收起面板前还需等待的时长，最多 900ms。
    fun clearAllHoldMs(speed: Int, elapsed: Long): Long =
        ((durationMs(speed) * 0.68).toLong() - elapsed.coerceAtLeast(0L)).coerceIn(0L, 900L)

    private fun report(stage: String, detail: String) {
        // runCatching keeps a throwing diagnostics callback from breaking the hook that reported.
        runCatching { reporter?.invoke("particles_$stage", detail) }
    }

    /**
     * The diagnostics sink is swapped in before the gates, so it is kept even when install is
     * skipped. RuntimeShader needs API 33 and only the system UI process is hooked. Install
     * failures are reported and logged but not rethrown.
     */
    fun install(api: XposedInterface, classLoader: ClassLoader, diagnostics: ((String, String) -> Unit)? = null) {
        if (diagnostics != null) reporter = diagnostics
        if (Build.VERSION.SDK_INT < 33) { Lg.e(TAG, "particle install skipped: sdk=" + Build.VERSION.SDK_INT + " < 33"); return }
        if (Application.getProcessName() != "com.android.systemui") { Lg.e(TAG, "particle install skipped: process=" + Application.getProcessName()); return }
        runCatching { Api33.install(api, classLoader) }.onFailure {
            report("error", "install: ${it.javaClass.simpleName}: ${it.message}")
            Lg.e(TAG, "particle install failed: ${it.javaClass.simpleName}: ${it.message}", it)
        }
    }

    /**
     * Hook bodies, map access and Dust run on the main looper; the only other thread is the
     * snapshot worker, which exchanges data with the main thread through Capture's volatile bitmap
     * and cancelled fields and through ui.post.
     */
    object Api33 {

        private const val ROW =
            "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow"
        /**
         * Per pixel, p is the position relative to the row's top-left inside the padded bounds.
         * flow pushes points sideways in uDirection and upward, growing with t squared, and three
         * iterations of q = p - flow(q) find roughly the source point that lands at p. q is cut
         * into uCell squares. hash gives each square a value in [0,1), and that value places one
         * round mote, sampled from the image at the mote's centre. A wave that starts at the
         * bottom edge switches motes on, each fades out later, the solid image under p clears
         * along the same wave, and the motes are composited over it.
         */
        const val SHADER = """
            uniform shader uImage;
            uniform float2 uSize;
            uniform float2 uImageScale;
            uniform float uProgress;
            uniform float uCell;
            uniform float2 uPadOrigin;
            uniform float uDirection;
            float hash(float2 p) { return fract(sin(dot(p,float2(127.1,311.7)))*43758.5453); }
            float2 flow(float2 p, float t) {
                float2 n=p/max(uSize,float2(1.0));
                return float2((uDirection<0.0?-1.0:1.0)*(0.35+0.18*sin(n.y*9.0+n.x*4.0))*uSize.x,
                    (-0.28+0.18*sin(n.x*8.0+n.y*3.0))*uSize.y)*t*t;
            }
            half4 main(float2 pos) {
                float t=clamp(uProgress,0.0,1.0);
                if(t>=0.999)return half4(0.0);
                float2 p=pos-uPadOrigin;
                float2 q=p;
                for(int i=0;i<3;i++)q=p-flow(q,t);
                float2 id=floor(q/uCell);
                float rnd=hash(id);
                float wave=0.24*(1.0-q.y/uSize.y)+0.10*rnd;
                float dust=smoothstep(wave,wave+0.13,t);
                float2 centre=0.15+0.70*float2(hash(id+17.0),hash(id+41.0));
                float2 grain=fract(q/uCell)-centre;
                float radius=0.10+0.15*hash(id+71.0);
                float dotMask=1.0-smoothstep(radius-0.10,radius+0.10,length(grain));
                float fade=1.0-smoothstep(0.36+0.28*rnd,0.78+0.20*rnd,t);
                float2 samplePt=(id+centre)*uCell;
                half4 motes=half4(0.0);
                if(samplePt.x>=0.0 && samplePt.y>=0.0 && samplePt.x<uSize.x && samplePt.y<uSize.y) {
                    motes=uImage.eval(samplePt*uImageScale)*half(dotMask*dust*fade);
                }
                half4 solid=half4(0.0);
                if(p.x>=0.0 && p.y>=0.0 && p.x<uSize.x && p.y<uSize.y) {
                    float localWave=0.24*(1.0-p.y/uSize.y)+0.10*hash(floor(p/uCell));
                    float keep=1.0-smoothstep(localWave,localWave+0.13,t);
                    solid=uImage.eval(p*uImageScale)*half(keep);
                }
                return motes+solid*(1.0-motes.a);
            }
        """
        /**
         * Row to playing effect; a non-empty map is what keeps frameDriver reposting itself.
         */
        private val effects = WeakHashMap<View, Dust>()
        /**
         * Row to pending capture, from PREPARE or request until start, cancel, abort or the 5 s
         * expiry removes it.
         */
        private val captures = WeakHashMap<View, Capture>()
        /**
         * Stack view to its deferred clear-all close; at most one per view.
         */
        private val shadeCloses = WeakHashMap<View, ShadeClose>()
        /**
         * enabled and speed are cached from prefs and re-read by allowed at most every 500 ms;
         * readAt = -1 forces the first read.
         */
        private var enabled = false; private var speed = 100; private var readAt = -1L
        private val ui = Handler(Looper.getMainLooper())
        /**
         * Uptime before which allowed refuses new effects; error handlers push it 30 s ahead.
         */
        private var retryAt = 0L
        private var lastError = ""
        private var installed = false
        /**
         * True only while a deferred clear-all callback is being re-invoked, so its hook lets that
         * call through instead of deferring it again.
         */
        private var replayingClose = false
        /**
         * mClearAllInProgress on the stack layout, or null when it cannot be found, in which case
         * clearAllInProgress always answers false.
         */
        private var clearAllFlag: Field? = null

        // 亮屏/省电/动画开关每 200ms 复查一次，不在每帧查询。
        private var lastPowerCheck = 0L
        /**
         * Cached result of the last check; while false, frameDriver stops every effect.
         */
        private var powerAllowed = true

        /**
         * Keeps at most one frame callback posted; lastTickNanos = 0 makes the first frame after a
         * start tick at once.
         */
        private var driverOn = false
        private var lastTickNanos = 0L
        private fun driveFrames() {
            if (driverOn) return
            driverOn = true
            lastTickNanos = 0L
            Choreographer.getInstance().postFrameCallback(frameDriver)
        }

        /**
         * Runs every vsync while effects exist, but ticks only when enough time has passed, and
         * stops itself once the map is empty.
         */
        private val frameDriver = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                if (effects.isEmpty()) { driverOn = false; return }
                val uptimeNow = SystemClock.uptimeMillis()
                if (uptimeNow - lastPowerCheck >= 200L) {
                    lastPowerCheck = uptimeNow
                    // The PowerManager comes from the first effect's root context; effects is
                    // known to be non-empty here.
                    val pm = effects.values.first().host.getSystemService(PowerManager::class.java)
                    powerAllowed = pm != null && pm.isInteractive && !pm.isPowerSaveMode && ValueAnimator.areAnimatorsEnabled()
                }
                if (!powerAllowed) {
                    logThrottled("particle-dust-stop", "效果终止：熄屏/省电/动画关闭 effects=${effects.size}")
                    // Iterates a copy because stop runs the ended callback, which removes the
                    // entry from effects.
                    effects.values.toList().forEach { it.stop() }
                    driverOn = false
                    return
                }
                // About 33 ticks per second normally and 24 once four or more effects play; frames
                // in between only repost.
                val minFrameInterval = if (effects.size >= 4) 41_666_667L else 30_000_000L
                if (frameTimeNanos - lastTickNanos >= minFrameInterval) {
                    lastTickNanos = frameTimeNanos
                    // Copied again because a failed tick leads to stop, which edits the map; a
                    // throwing tick ends only that effect.
                    effects.values.toList().forEach {
                        val alive = try {
                            it.tick(uptimeNow)
                        } catch (t: Throwable) {
                            logThrottled("particle-dust-error", "帧推进异常，结束该效果：${t.javaClass.simpleName}")
                            false
                        }
                        if (!alive) runCatching { it.stop() }
                    }
                }
                if (effects.isEmpty()) driverOn = false else Choreographer.getInstance().postFrameCallback(this)
            }
        }

        /**
         * Zero core threads, one max and a 15 s keep-alive give one daemon thread that is created
         * on demand and exits when idle. AbortPolicy throws once 8 tasks wait, which prepare
         * catches.
         */
        private val worker = ThreadPoolExecutor(
            0,
            1,
            15L,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(MAX_ACTIVE),
            ThreadFactory { task -> Thread(task, "LiquidGlass-particle-snapshot").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy(),
        )

        /**
         * Not reentrant-safe by design: installed is only set at the end, so a failure such as a
         * missing row class leaves a later call free to try again.
         */
        fun install(api: XposedInterface, loader: ClassLoader) {
            if (installed) return
            val rowClass = Class.forName(ROW, false, loader)
            val swipeHelper = Class.forName("com.android.systemui.SwipeHelper", false, loader)
            // Optional; without it, clear-all detection in onGesture is off and rows dismissed
            // during clear-all wait for the normal gesture events.
            clearAllFlag = runCatching {
                Class.forName("com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout", false, loader)
                    .getDeclaredField("mClearAllInProgress").apply { isAccessible = true }
            }.getOrNull()
            // Probes the numbered inner classes $1 to $15 of the stack controller and keeps those
            // that declare a dismissal callback.
            val dismissOwners = (1..15).mapNotNull {
                runCatching {
                    Class.forName(
                        "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayoutController\$$it",
                        false,
                        loader,
                    )
                }.getOrNull()
            }.filter { owner -> owner.declaredMethods.any { it.name == "onChildDismissed" || it.name == "handleChildViewDismissed" } }
            // SwipeHelper is required; the notification swipe helper is optional; distinct stops
            // an owner from being hooked twice.
            val gestureOwners = (listOf(swipeHelper) + listOf(
                runCatching { Class.forName("com.android.systemui.statusbar.notification.stack.NotificationSwipeHelper", false, loader) }.getOrNull()
            ).filterNotNull() + dismissOwners).distinct()
            var routeCount = 0
            // Each route names a method, the index of its row argument and the motion event it
            // stands for.
            gestureOwners.forEach { owner ->
                NotificationMotionContract.routes(owner).forEach { route ->
                    try {
                        api.hook(route.method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept { chain ->
                            val view = chain.getArg(route.index) as? View
                            // Calls whose argument is not an ExpandableNotificationRow pass
                            // through untouched.
                            if (view == null || !rowClass.isInstance(view)) return@intercept chain.proceed()
                            try {
                                // CANCEL and ABORT skip allowed so that cleanup still happens
                                // while the feature is off or backing off.
                                if (route.event == NotificationMotionContract.Event.CANCEL || route.event == NotificationMotionContract.Event.ABORT || allowed(api, view.context)) onGesture(view, route.event)
                            } catch (t: Throwable) {
                                retryAt = SystemClock.uptimeMillis() + 30_000L
                                lastError = "${t.javaClass.simpleName}: ${t.message}"
                                report("error", lastError)
                                runCatching { Lg.w(TAG, "notification particles skipped; native dismissal retained", t) }
                            }
                            // The original method always runs after the particle bookkeeping,
                            // whether that succeeded or threw.
                            chain.proceed()
                        }
                        // Counts only routes whose hook was installed; failures are reported per
                        // method and skipped.
                        routeCount += 1
                    } catch (t: Throwable) {
                        report("route_error", route.method.name + ": " + t.javaClass.simpleName)
                    }
                }
            }
            gestureOwners.forEach { owner ->
                owner.declaredMethods.filter { it.name in setOf("onTouchEvent", "onInterceptTouchEvent", "dismissChild", "superDismissChild", "dismiss", "onDownUpdate", "onChildDismissed", "handleChildViewDismissed") }
                    .forEach { runCatching { api.deoptimize(it) } }
            }
            // Before the original runs, request records the row while it still draws its content;
            // after it runs, a capture that is not yet committed hides the row at once and dismiss
            // hands it to the particles.
            api.hook(rowClass.getDeclaredMethod("performDismiss", Boolean::class.javaPrimitiveType)).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept { chain ->
                val row = chain.thisObject as? View
                if (row != null) try { if (allowed(api, row.context)) request(row) } catch (t: Throwable) {
                    retryAt = SystemClock.uptimeMillis() + 30_000L
                    lastError = "${t.javaClass.simpleName}: ${t.message}"
                    report("error", lastError)
                    runCatching { Lg.w(TAG, "notification particles skipped; native dismissal retained", t) }
                }
                // The original result is kept and returned unchanged below.
                val result = chain.proceed()
                if (row != null) try { if (allowed(api, row.context)) {
                    val capture = captures[row]
                    // hiddenAlpha is saved only once so the Dust end callback restores the alpha
                    // from before any hiding.
                    if (capture != null && !capture.committed && capture.hiddenAlpha == null) {
                        capture.hiddenAlpha = row.alpha
                        row.alpha = 0f
                        logThrottled("particle-dismiss-instant", "清除按钮即时飘散，行已隐身 cap=${capture.bitmap != null}")
                    } else if (capture == null) {
                        logThrottled("particle-dismiss-nocap", "清除无可用快照，保留系统移除")
                    }
                    dismiss(row)
                } } catch (t: Throwable) {
                    retryAt = SystemClock.uptimeMillis() + 30_000L
                    lastError = "${t.javaClass.simpleName}: ${t.message}"
                    report("error", lastError)
                    runCatching { Lg.w(TAG, "notification particles skipped; native dismissal retained", t) }
                }
                result
            }
            Lg.e(TAG, "particle gesture routes=$routeCount; native row commit installed")
            report("hook", "gesture routes=$routeCount; native commit installed")
            // A failure here only leaves clear-all closing native; the row hooks above stay
            // installed.
            runCatching { installClearAllClose(api, loader) }
                .onFailure { report("clear_all_route", "原生收起保留：${it.javaClass.simpleName}") }
            installed = true
        }

        /**
         * Resolves the clear-all close callback through NotificationClearAllContract on a
         * synthetic lambda class, and throws when its shape is not recognised.
         */
        private fun installClearAllClose(api: XposedInterface, loader: ClassLoader) {
            val stack = Class.forName("com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout", false, loader)
            val actionClass = Class.forName("${stack.name}\$\$ExternalSyntheticLambda7", false, loader)
            val route = NotificationClearAllContract.resolve(actionClass, stack)
                ?: throw IllegalStateException("Unknown clear-all callback contract")
            val expandedField = stack.getDeclaredField("mIsExpanded").apply { isAccessible = true }
            val needsCloseField = stack.getDeclaredField("mShadeNeedsToClose").apply { isAccessible = true }
            // Runs only on the main looper and not during a replay. When the callback asks to
            // close, the stack is expanded and needs to close, it measures how long particles in
            // the same window still need. Example: one effect at speed 100 that started 300 ms ago
            // needs 448 ms.
            api.hook(route.method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept { chain ->
                if (replayingClose || Looper.myLooper() != Looper.getMainLooper()) return@intercept chain.proceed()
                val callback = chain.thisObject ?: return@intercept chain.proceed()
                val stackView = route.owner.get(callback) as? View ?: return@intercept chain.proceed()
                val consumed = try {
                    if (route.close.getBoolean(callback) && expandedField.getBoolean(stackView) && needsCloseField.getBoolean(stackView) && allowed(api, stackView.context)) {
                        val now = SystemClock.uptimeMillis()
                        // 取同一窗口中播放中粒子的最长剩余时长；没有时按已提交的快照估算。
                        val remaining = effects.values.filter { it.belongsTo(stackView.rootView) }.maxOfOrNull { it.shadeHoldMs(now) }
                            ?: captures.values.filter { it.committed && !it.cancelled && it.root.get() === stackView.rootView }
                                .maxOfOrNull { clearAllHoldMs(speed, 0L) } ?: 0L
                        // A pending deferral makes deferClearAll return true without scheduling
                        // again, so a repeated close request is swallowed.
                        if (remaining > 0L || shadeCloses.containsKey(stackView)) {
                            // The first argument is kept so the replay calls the callback exactly
                            // as the system did.
                            val arg = chain.getArg(0)
                            deferClearAll(stackView, remaining) {
                                replayingClose = true
                                try { route.method.invoke(callback, arg) } finally { replayingClose = false }
                            }
                        } else false
                    } else false
                } catch (t: Throwable) {
                    retryAt = SystemClock.uptimeMillis() + 30_000L
                    lastError = "${t.javaClass.simpleName}: ${t.message}"
                    report("error", lastError)
                    runCatching { Lg.w(TAG, "notification particles skipped; native dismissal retained", t) }
                    false
                }
                // Returning null skips the original callback; the ShadeClose replays it later.
                if (consumed) null else chain.proceed()
            }
            // Collapsing the shade some other way drops the pending close without replaying it.
            api.hook(stack.getDeclaredMethod("setIsExpanded", Boolean::class.javaPrimitiveType)).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept { chain ->
                if (chain.getArg(0) == false && Looper.myLooper() == Looper.getMainLooper()) (chain.thisObject as? View)?.let(::cancelShadeClose)
                chain.proceed()
            }
            stack.declaredMethods.filter { it.name == "clearNotifications" }.forEach { runCatching { api.deoptimize(it) } }
            report("clear_all_route", "一键清除收起回调已接入；只在粒子播放期间短暂等待")
        }

        /**
         * One-shot: completion runs at most once, either from the posted delay with proceed = true
         * or from detach with proceed = false.
         */
        private class ShadeClose(owner: View, private var completion: (() -> Unit)?) : Runnable, View.OnAttachStateChangeListener {
            private val owner = WeakReference(owner)

            override fun run() = finish(true)
            override fun onViewAttachedToWindow(view: View) = Unit
            override fun onViewDetachedFromWindow(view: View) = finish(false)

            fun finish(proceed: Boolean) {
                // Clearing completion first makes repeated or re-entrant finish calls return
                // early.
                val next = completion ?: return
                completion = null
                // Whichever path finishes first removes the other: the pending delay and the
                // attach listener.
                ui.removeCallbacks(this)
                val view = owner.get()
                view?.let {
                    shadeCloses.remove(it)
                    it.removeOnAttachStateChangeListener(this)
                }
                // The close is replayed only when asked to and when the stack view is still
                // attached; failures start the 30 s backoff.
                if (proceed && view?.isAttachedToWindow == true) runCatching(next).onFailure {
                    retryAt = SystemClock.uptimeMillis() + 30_000L
                    lastError = "${it.javaClass.simpleName}: ${it.message}"
                    report("error", lastError)
                    runCatching { Lg.w(TAG, "notification particles skipped; native dismissal retained", it) }
                }
            }
        }

        /**
         * Returns true when the close is now or was already deferred, and false when the caller
         * must let it run now. The delay is capped at 900 ms, so 2136 becomes 900.
         */
        internal fun deferClearAll(owner: View, delayMs: Long, completion: () -> Unit): Boolean {
            if (shadeCloses.containsKey(owner)) return true
            // No wait is scheduled for a zero delay or for a view that is detached or not shown.
            if (delayMs <= 0 || !owner.isAttachedToWindow || !owner.isShown) {
                logThrottled("particle-clearall-skip", "不等待系统收起：delay=$delayMs attached=${owner.isAttachedToWindow} shown=${owner.isShown}")
                return false
            }
            ShadeClose(owner, completion).let {
                shadeCloses[owner] = it
                owner.addOnAttachStateChangeListener(it)
                ui.postDelayed(it, delayMs.coerceAtMost(900L))
            }
            report("clear_all_wait", "等待粒子播放 ${delayMs.coerceAtMost(900L)}ms 后由系统收起")
            return true
        }

        internal fun cancelShadeClose(owner: View) {
            shadeCloses[owner]?.finish(false)
        }

        /**
         * Main looper only. PREPARE reuses a capture under 100 ms old instead of recording again.
         * REQUEST marks the capture, and during clear-all hides the row and dismisses at once.
         * COMMIT dismisses only a capture that was requested earlier.
         */
        internal fun onGesture(row: View, gesture: NotificationMotionContract.Event) {
            if (Looper.myLooper() != Looper.getMainLooper()) return

            report("event_" + gesture.name.lowercase(), gesture.name + ": " + row.javaClass.simpleName)
            when (gesture) {
                NotificationMotionContract.Event.PREPARE -> {
                    val existing = captures[row]
                    val fresh = existing != null && !existing.cancelled && SystemClock.uptimeMillis() - existing.createdAt <= 100L
                    if (!fresh) prepare(row)
                }
                NotificationMotionContract.Event.REQUEST -> {
                    val capture = request(row)
                    if (clearAllInProgress(row)) {
                        // The row's alpha is remembered only if nothing recorded it before, then
                        // it is hidden even without a capture.
                        if (capture?.hiddenAlpha == null) capture?.hiddenAlpha = row.alpha
                        row.alpha = 0f
                        logThrottled("particle-clearall-instant", "clear-all 即时飘散，跳过系统右滑 cap=${capture != null}")
                        if (capture != null) dismiss(row)
                    }
                }
                NotificationMotionContract.Event.ACCEPT -> dismiss(row)
                NotificationMotionContract.Event.CANCEL -> cancel(row)
                NotificationMotionContract.Event.COMMIT -> {
                    val capture = captures[row]
                    if (capture?.requested == true) dismiss(row)
                }
                NotificationMotionContract.Event.ABORT -> abort(row)
            }
        }

        /**
         * Walks up the parents to the first view of the flag's declaring class and reads the flag
         * there; a read failure counts as false.
         */
        private fun clearAllInProgress(row: View): Boolean {
            val flag = clearAllFlag ?: return false
            var ancestor = row.parent
            while (ancestor is View) {
                if (flag.declaringClass.isInstance(ancestor)) return runCatching { flag.getBoolean(ancestor) }.getOrDefault(false)
                ancestor = ancestor.parent
            }
            return false
        }

        /**
         * Checks run in this order: main looper, 30 s backoff, a prefs refresh at most every 500
         * ms, then the feature switches, animator setting, interactivity and power saver.
         */
        private fun allowed(api: XposedInterface, context: Context): Boolean {
            if (Looper.myLooper() != Looper.getMainLooper()) return false
            // The remaining seconds round up, so 1500 ms left shows as 2 s.
            val now = SystemClock.uptimeMillis(); if (now < retryAt) { logThrottled("particle-backoff", "异常后 30s 退避中，剩 ${(retryAt - now + 999) / 1000}s；上次=$lastError"); return false }
            if (readAt < 0L || now - readAt >= 500L) {
                readAt = now
                val prefs = Prefs.read(api)
                enabled = prefs.getBoolean("master_enabled", false) &&
                    prefs.getBoolean("notification_dissolve_enabled", false)
                speed = Prefs.readIntCompat(prefs, "notification_dissolve_speed_percent", 100).coerceIn(35, 300)
                // Turning the feature off stops running effects and pending captures as soon as
                // the prefs are next read here.
                if (!enabled) stopAll()
                report("enabled", if (enabled) "enabled" else "disabled")
            }
            val pm = context.getSystemService(PowerManager::class.java)
            val interactive = pm?.isInteractive == true
            val powerSave = pm?.isPowerSaveMode == true
            if (!enabled) { logThrottled("particle-block-switch", "开关未开（总开关∧粒子开关）"); return false }
            if (!ValueAnimator.areAnimatorsEnabled()) { logThrottled("particle-block-anim", "系统动画已关闭"); return false }
            if (!interactive) { logThrottled("particle-block-interactive", "屏幕不可交互"); return false }
            if (powerSave) { logThrottled("particle-block-saver", "省电模式"); return false }
            return true
        }

        /**
         * Cancels any earlier capture for the row, then returns null unless the row is shown,
         * hardware accelerated, not the root, sized, on screen and under both 8-item caps. It
         * records the row into a RenderNode, stores the Capture, schedules a 5 s expiry and queues
         * the bitmap snapshot.
         */
        private fun prepare(row: View): Capture? {
            // Marking the old capture cancelled makes its worker drop a late bitmap.
            captures.remove(row)?.cancelled = true
            val root = row.rootView
            if (!row.isShown) { logThrottled("particle-block-hidden", "行未显示，跳过抓取"); return null }
            if (!row.isHardwareAccelerated) { logThrottled("particle-block-nohw", "行非硬件加速，跳过抓取"); return null }
            if (root === row) { logThrottled("particle-block-root", "root==view，跳过抓取"); return null }
            if (row.width <= 0 || row.height <= 0) { logThrottled("particle-block-size", "尺寸 ${row.width}x${row.height}，跳过抓取"); return null }
            if (captures.size >= MAX_ACTIVE) { logThrottled("particle-block-captures", "并发抓取已满 captures=${captures.size}/$MAX_ACTIVE"); return null }
            if (effects.size >= MAX_ACTIVE) { logThrottled("particle-block-effects", "并发效果已满 effects=${effects.size}/$MAX_ACTIVE"); return null }
            val rowPos = IntArray(2); val rootPos = IntArray(2)
            row.getLocationInWindow(rowPos); root.getLocationInWindow(rootPos)

            val top = rowPos[1]; val bottom = rowPos[1] + row.height
            // Skips rows that do not overlap the root vertically in window coordinates.
            if (bottom <= rootPos[1] || top >= rootPos[1] + root.height) { logThrottled("particle-block-offscreen", "行在屏幕外 y=${rowPos[1]} rootY=${rootPos[1]} rootH=${root.height}"); return null }

            // Uses the row's reported actual height when the method exists, otherwise its full
            // height, clamped to 1..height, so 0 becomes 1.
            val heightForDraw = runCatching { (row.javaClass.getMethod("getActualHeight").invoke(row) as Number).toInt() }
                .getOrDefault(row.height).coerceIn(1, row.height)

            val node = RenderNode("LiquidGlass dismissed notification").apply { setPosition(0, 0, row.width, heightForDraw) }
            node.beginRecording(row.width, heightForDraw).run {
                try {
                    // 抵消行内容自身的滑动位移，按静止位置录制。
                    val visualX = runCatching { (row.javaClass.getMethod("getTranslation").invoke(row) as Number).toFloat() - row.translationX }.getOrDefault(0f)
                    // A non-finite offset is not applied.
                    if (abs(visualX) <= Float.MAX_VALUE) translate(-visualX, 0f)
                    row.draw(this)
                } finally {
                    node.endRecording()
                }
            }

            // The position is the row's offset from the root's window location, which is where the
            // overlay draws the dust.
            val capture = Capture(
                WeakReference(root), (rowPos[0] - rootPos[0]).toFloat(), (rowPos[1] - rootPos[1]).toFloat(),
                row.width, heightForDraw, row.resources.displayMetrics.density, node,
            )
            captures[row] = capture
            // The translation at capture time is kept so handoffX can shift by any movement since.
            capture.rowTranslation = row.translationX
            report("capture", "GPU recorded ${capture.width}x${capture.height}; root=${root.javaClass.simpleName}")

            val rowRef = WeakReference(row)
            // Drops the capture after 5 s if it was never started or replaced; request treats
            // captures over 4950 ms old as stale, so it records anew before this fires.
            ui.postDelayed({
                try {
                    val pending = rowRef.get()
                    if (pending != null && captures[pending] === capture) { captures.remove(pending); capture.cancelled = true }
                } catch (t: Throwable) {
                    retryAt = SystemClock.uptimeMillis() + 30_000L
                    lastError = "${t.javaClass.simpleName}: ${t.message}"
                    report("error", lastError)
                    runCatching { Lg.w(TAG, "notification particles skipped; native dismissal retained", t) }
                }
            }, 5_000L)
            try {
                // The worker draws the recording into a bitmap and publishes it unless the capture
                // was cancelled meanwhile. Both success and failure discard the display list and
                // post finished to the main thread, so a dismissal committed before the bitmap
                // existed starts, or logs why it cannot, from here.
                worker.execute {
                    try {
                        if (!capture.cancelled) {
                            val bitmap = snapshot(capture)
                            if (!capture.cancelled) {
                                capture.bitmap = bitmap
                                report("snapshot", "hardware texture ${bitmap.width}x${bitmap.height}")
                            }
                        }
                    } catch (t: Throwable) {
                        try { ui.post {
                            retryAt = SystemClock.uptimeMillis() + 30_000L
                            lastError = "${t.javaClass.simpleName}: ${t.message}"
                            report("error", lastError)
                            runCatching { Lg.w(TAG, "notification particles skipped; native dismissal retained", t) }
                        } } finally {
                            capture.node.discardDisplayList()
                            ui.post {
                                try { capture.finished?.invoke() }
                                catch (finishError: Throwable) {
                                    retryAt = SystemClock.uptimeMillis() + 30_000L
                                    lastError = "${finishError.javaClass.simpleName}: ${finishError.message}"
                                    report("error", lastError)
                                    runCatching { Lg.w(TAG, "notification particles skipped; native dismissal retained", finishError) }
                                }
                            }
                        }
                        return@execute
                    }
                    capture.node.discardDisplayList()
                    ui.post {
                        try { capture.finished?.invoke() }
                        catch (t: Throwable) {
                            retryAt = SystemClock.uptimeMillis() + 30_000L
                            lastError = "${t.javaClass.simpleName}: ${t.message}"
                            report("error", lastError)
                            runCatching { Lg.w(TAG, "notification particles skipped; native dismissal retained", t) }
                        }
                    }
                }
            } catch (t: Throwable) {
                // Queue full: this capture is withdrawn and the rejection rethrown to the calling
                // hook, which starts the backoff.
                captures.remove(row)
                capture.cancelled = true
                // 后台队列拒绝任务时撤销本次抓取并丢弃录制内容。
                node.discardDisplayList()
                throw t
            }
            return capture
        }

        /**
         * Refuses while an effect for the row plays. Otherwise it reuses a capture that is neither
         * cancelled nor older than 4950 ms, or records a new one, and marks it requested.
         */
        private fun request(row: View): Capture? {
            if (effects.containsKey(row)) { logThrottled("particle-block-playing", "该行效果仍在播放，不再取新快照"); return null }
            val existing = captures[row]
            val capture = if (existing == null || existing.cancelled || SystemClock.uptimeMillis() - existing.createdAt > 4_950L) prepare(row) else existing
            capture?.requested = true; return capture
        }

        /**
         * Commits a capture once and fixes where and how the dust starts from the row's
         * translation. It starts now if the bitmap is ready, otherwise the worker's finished
         * callback starts it. Example: x 0, translation 0 at capture and -300 now on a 1080 row
         * gives releaseX -300, direction -1 and progress about 0.207.
         */
        private fun dismiss(row: View) {
            val capture = request(row) ?: run { logThrottled("particle-block-dismiss", "无可用快照，取消接管（效果播放中或抓取被守卫挡下）"); return }
            if (capture.committed) return
            capture.committed = true
            val translation = runCatching { (row.javaClass.getMethod("getTranslation").invoke(row) as Number).toFloat() }
                .getOrDefault(row.translationX)
            capture.releaseX = handoffX(capture.x, capture.rowTranslation, translation)
            capture.direction = if (translation < 0f) -1f else 1f
            capture.initialProgress = handoffProgress(translation, capture.width)
            capture.finished = {
                start(row, capture)
            }
            if (capture.bitmap != null) start(row, capture)
        }

        /**
         * Runs from dismiss and from the worker's finished callback; consumed makes sure only the
         * first call that finds everything ready starts an effect.
         */
        private fun start(row: View, capture: Capture) {

            if (capture.cancelled || capture.consumed || !capture.committed) {
                if (!capture.consumed) logThrottled("particle-block-start-state", "状态不满足 cancelled=${capture.cancelled} committed=${capture.committed}")
                return
            }
            val bitmap = capture.bitmap ?: run { logThrottled("particle-block-snapshot", "bitmap=null：GPU 快照未完成或失败，效果不播"); return }

            val root = capture.root.get() ?: run { logThrottled("particle-block-root-gone", "宿主 root 已回收，效果不播"); return }


            val power = root.context.getSystemService(PowerManager::class.java)
            val attached = root.isAttachedToWindow
            val visible = root.isShown
            val interactive = power?.isInteractive == true
            val saving = power?.isPowerSaveMode == true
            val animatorsOn = ValueAnimator.areAnimatorsEnabled()
            // If the environment fails at this point the capture is dropped for good rather than
            // retried.
            if (!attached || !visible || !interactive || saving || !animatorsOn || effects.size >= MAX_ACTIVE) {
                logThrottled("particle-block-start-env", "环境不满足 attached=$attached shown=$visible interactive=$interactive saver=$saving animators=$animatorsOn effects=${effects.size}/$MAX_ACTIVE")
                captures.remove(row); capture.cancelled = true; return
            }
            capture.consumed = true
            captures.remove(row)
            // Follows the system's dismiss animation only in the kick direction. Example:
            // direction +1 and releaseX 300: a latest 420 is adopted, a latest 250 keeps 300.
            if (row.isAttachedToWindow) {
                val animatedTranslation = runCatching {
                    (row.javaClass.getMethod("getTranslation").invoke(row) as Number).toFloat()
                }.getOrDefault(row.translationX)
                val latestX = handoffX(capture.x, capture.rowTranslation, animatedTranslation)
                val delta = latestX - capture.releaseX
                // 只允许沿踢出方向跟随系统动画。
                if (abs(animatedTranslation) <= Float.MAX_VALUE && delta * capture.direction >= 0f) capture.releaseX = latestX
            }
            // The end callback restores the saved alpha only if the row is still at 0, so an alpha
            // set elsewhere meanwhile is kept.
            val dust = Dust(root, bitmap, capture.releaseX, capture.releaseY, capture.width, capture.height,
                capture.density, speed, capture.direction, capture.initialProgress) {
                capture.hiddenAlpha?.let { alpha -> if (row.alpha == 0f) row.alpha = alpha }
                capture.hiddenAlpha = null
                effects.remove(row)
            }
            // The effect is registered before driveFrames so the first frame finds a non-empty
            // map.
            effects[row] = dust
            dust.start()
            driveFrames()
            // 隐藏原行，由粒子覆盖层接管显示。
            if (capture.hiddenAlpha == null) capture.hiddenAlpha = row.alpha
            row.alpha = 0f
            report("handoff", "已从滑动位置接管：x=${capture.releaseX.toInt()}；原生删除回调继续运行")
            report("playing", "GPU dust started")
        }

        /**
         * A committed capture survives a cancel because its dismissal is already underway; a
         * playing effect keeps its capture entry too.
         */
        private fun cancel(row: View) {
            val capture = captures[row]
            if (capture != null && capture.committed) return
            if (!effects.containsKey(row)) captures.remove(row)?.cancelled = true
        }

        /**
         * Unlike cancel, abort also stops a playing effect.
         */
        private fun abort(row: View) {
            captures.remove(row)?.cancelled = true
            effects.remove(row)?.stop()
        }

        /**
         * Re-posts itself to the main looper. Pending shade closes are finished with proceed =
         * true, so a deferred close runs now instead of being lost.
         */
        internal fun stopAll() {
            if (Looper.myLooper() != Looper.getMainLooper()) { ui.post { stopAll() }; return }
            captures.values.forEach { it.cancelled = true }; captures.clear()
            effects.values.toList().forEach { it.stop() }; effects.clear()
            shadeCloses.values.toList().forEach { it.finish(true) }
        }

        // 复用同尺寸的离屏渲染面，尺寸变化时重建。
        private object SnapshotSurface {
            private var reader: ImageReader? = null
            private var node: RenderNode? = null
            private var renderer: HardwareRenderer? = null
            private var width = -1
            private var height = -1

            fun acquire(w: Int, h: Int): RenderNode {
                if (reader == null || width != w || height != h) rebuild(w, h)
                return checkNotNull(node)
            }

            private fun rebuild(w: Int, h: Int) {
                release()
                // With a single image the reader holds one frame, so each acquired Image must be
                // closed before the next snapshot can render.
                val newReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 1,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT)
                val newNode = RenderNode("LiquidGlass particle snapshot")
                val newRenderer = HardwareRenderer().apply {
                    setOpaque(false)
                    setSurface(newReader.surface)
                    setContentRoot(newNode)
                }
                width = w; height = h
                reader = newReader; node = newNode; renderer = newRenderer
            }

            /**
             * Waiting for present means the frame can be acquired right after; the returned value
             * is the set of sync flags.
             */
            fun draw(): Int = checkNotNull(renderer).createRenderRequest()
                .setWaitForPresent(true).syncAndDraw()

            fun acquireNextImage(): Image? = reader?.acquireNextImage()

            /**
             * Called after any failure so the next snapshot starts from a freshly built surface.
             */
            fun invalidate() = release()

            /**
             * Each step ignores its own failure, and the size is reset to -1 so the next acquire
             * must rebuild.
             */
            private fun release() {
                runCatching { renderer?.destroy() }
                runCatching { reader?.close() }
                runCatching { node?.discardDisplayList() }
                renderer = null; reader = null; node = null; width = -1; height = -1
            }
        }

        /**
         * Example: a 1024x200 row gives scale min(1, 0.5, 1.28) = 0.5 and a 512x100 texture. Sizes
         * never drop below 1.
         */
        private fun snapshot(capture: Capture): Bitmap {
            // 缩到不超过 512x256 后再生成硬件纹理。
            val scale = minOf(1f, 512f / capture.width, 256f / capture.height)
            val targetWidth = (capture.width * scale).toInt().coerceAtLeast(1)
            val targetHeight = (capture.height * scale).toInt().coerceAtLeast(1)
            val surface = SnapshotSurface
            return try {
                val bitmapNode = surface.acquire(targetWidth, targetHeight)
                bitmapNode.setPosition(0, 0, targetWidth, targetHeight)
                bitmapNode.beginRecording(targetWidth, targetHeight).run {
                    try {
                        // The node and surface are reused between snapshots, so the previous
                        // contents are cleared first.
                        drawColor(Color.TRANSPARENT, BlendMode.CLEAR)
                        scale(scale, scale)
                        drawRenderNode(capture.node)
                    } finally {
                        bitmapNode.endRecording()
                    }
                }
                val syncResult = surface.draw()
                // 丢失 surface、上下文停止或丢帧都视为失败。
                check((syncResult and (HardwareRenderer.SYNC_LOST_SURFACE_REWARD_IF_FOUND or
                    HardwareRenderer.SYNC_CONTEXT_IS_STOPPED or
                    HardwareRenderer.SYNC_FRAME_DROPPED)) == 0)
                // Closing order below: the buffer, then the image, which returns it to the reader.
                val image = checkNotNull(surface.acquireNextImage()) { "Particle image unavailable" }
                try {
                    val buffer = checkNotNull(image.hardwareBuffer) { "Particle buffer unavailable" }
                    try {
                        // The wrapped bitmap shares the image's buffer, which image.close() hands back
                        // to the reader for the next snapshot, so the effect gets its own copy.
                        checkNotNull(
                            Bitmap.wrapHardwareBuffer(buffer, ColorSpace.get(ColorSpace.Named.SRGB))
                                ?.copy(Bitmap.Config.HARDWARE, false),
                        ) { "Particle bitmap unavailable" }
                    } finally {
                        buffer.close()
                    }
                } finally {
                    image.close()
                }
            } catch (t: Throwable) {
                // Any failure rebuilds the surface next time and is rethrown to the worker's
                // handler.
                surface.invalidate()
                throw t
            }
        }

        /**
         * bitmap and cancelled are volatile because the worker writes or reads them while the main
         * thread does the same. requested, committed and consumed mark the stages in order.
         * finished is set at commit, hiddenAlpha keeps the row's alpha from before hiding, and
         * releaseX and releaseY start at the captured position.
         */
        private class Capture(
            val root: WeakReference<View>,
            val x: Float,
            val y: Float,
            val width: Int,
            val height: Int,
            val density: Float,
            val node: RenderNode,
            val createdAt: Long = SystemClock.uptimeMillis(),
        ) { @Volatile var bitmap: Bitmap? = null; @Volatile var cancelled = false; var requested = false; var committed = false; var consumed = false; var finished: (() -> Unit)? = null; var hiddenAlpha: Float? = null; var initialProgress = 0f; var rowTranslation = 0f; var releaseX = x; var releaseY = y; var direction = 1f }

        /**
         * Overlay drawable on the root whose bounds pad the row area. Each tick moves progress
         * from initialProgress to 1 over the speed's duration; stop runs ended exactly once.
         */
        class Dust(private val root: View, bitmap: Bitmap, x: Float, y: Float, width: Int, height: Int, density: Float, private val speed: Int, direction: Float = 1f, private val initialProgress: Float = 0f, private val ended: () -> Unit) : Drawable(), View.OnAttachStateChangeListener {
            val host: Context get() = root.context
            fun belongsTo(anchor: View): Boolean = root === anchor
            /**
             * Remaining clear-all wait measured from this effect's birth; 0 once stopped.
             */
            fun shadeHoldMs(now: Long): Long = if (stopped) 0L else clearAllHoldMs(speed, now - born)
            private val shader = RuntimeShader(SHADER)
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = this@Dust.shader }
            private val born = SystemClock.uptimeMillis()
            private val duration = durationMs(speed)
            private var stopped = false
            /**
             * Example: a 1000x200 row moving right gets 60 px left, 550 px right, 96 px above and
             * 20 px below, so particles have room to drift right and up.
             */
            private val leadPad = width * 0.55f
            private val trailPad = width * 0.06f
            private val topPad = height * 0.48f
            private val bottomPad = height * 0.10f
            private val leftPad = if (direction >= 0f) trailPad else leadPad
            private val rightPad = if (direction >= 0f) leadPad else trailPad

            init {
                // 绘制区域在行的四周留出粒子飘散所需的边距，飘散方向一侧更宽。
                val dustBounds = Rect(
                    (x - leftPad).toInt(),
                    (y - topPad).toInt(),
                    (x + width + rightPad).toInt(),
                    (y + height + bottomPad).toInt(),
                )
                setBounds(dustBounds)
                shader.setInputShader("uImage", BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                    setFilterMode(BitmapShader.FILTER_MODE_LINEAR)
                })
                shader.setFloatUniform("uSize", width.toFloat(), height.toFloat())
                // Maps row pixels to bitmap pixels; a 1024-wide row snapshotted at 512 gets 0.5.
                shader.setFloatUniform("uImageScale", bitmap.width / width.toFloat(), bitmap.height / height.toFloat())
                // Lets the shader place the row's top-left inside the padded bounds.
                shader.setFloatUniform("uPadOrigin", leftPad, topPad)
                // 粒子格子约为 1dp，至少 1.2px。
                shader.setFloatUniform("uCell", (density * 1f).coerceAtLeast(1.2f))
                shader.setFloatUniform("uProgress", initialProgress)
                shader.setFloatUniform("uDirection", direction)
            }

            /**
             * Adding the attach listener lets a detached root end the effect.
             */
            fun start() { root.overlay.add(this); root.addOnAttachStateChangeListener(this) }
            /**
             * Idempotent; stop removes the drawable and the listener, then tells the owner through
             * ended.
             */
            fun stop() {
                if (stopped) return; stopped = true
                root.overlay.remove(this); root.removeOnAttachStateChangeListener(this); ended()
            }
            /**
             * Returns false to make frameDriver stop the effect. Example: progress starts at 0.2
             * and reaches 0.6 halfway through.
             */
            fun tick(now: Long): Boolean {
                if (stopped) return false
                val elapsed = now - born
                // A hidden root or window ends the effect before its duration.
                if (elapsed >= duration || !root.isShown || root.windowVisibility != View.VISIBLE) {
                    if (elapsed < duration) logThrottled("particle-dust-stop", "效果提前终止 elapsed=${elapsed}ms/${duration}ms shown=${root.isShown} vis=${root.windowVisibility}")
                    return false
                }
                shader.setFloatUniform("uProgress", initialProgress + (1f - initialProgress) * elapsed / duration)
                invalidateSelf()
                return true
            }
            override fun draw(canvas: Canvas) {
                if (stopped) return
                // RuntimeShader 只能在硬件加速的 canvas 上绘制。
                if (!canvas.isHardwareAccelerated) { logThrottled("particle-dust-canvas", "非硬件加速 canvas，跳过粒子绘制"); return }
                val checkpoint = canvas.save()
                try {
                    // The shader works in coordinates local to the bounds, so the canvas is moved
                    // to the bounds' corner.
                    canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
                    canvas.drawRect(0f, 0f, bounds.width().toFloat(), bounds.height().toFloat(), paint)
                } catch (t: Throwable) {
                    try {
                        // The stop and the 30 s backoff are posted through ui rather than run
                        // inside draw; the canvas is restored either way.
                        ui.post { stop(); retryAt = SystemClock.uptimeMillis() + 30_000L; lastError = "${t.javaClass.simpleName}: ${t.message}"; report("error", lastError); runCatching { Lg.w(TAG, "notification particles skipped; native dismissal retained", t) } }
                    } finally { canvas.restoreToCount(checkpoint) }
                    return
                }
                canvas.restoreToCount(checkpoint)
            }
            /**
             * Alpha and colour filter go to the shader's paint and trigger a redraw.
             */
            override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
            override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
            @Deprecated("Deprecated in Android")
            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
            override fun onViewAttachedToWindow(view: View) { }
            /**
             * Detaching the root ends the effect and restores the row's alpha through ended.
             */
            override fun onViewDetachedFromWindow(view: View) = stop()
        }

    }
}
