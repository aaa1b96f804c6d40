/*
 * Installs hooks in a supported host process that replace or overlay glass effects on host views,
 * each gated by a preference switch chosen from the package name. install maps the package to its
 * switch key, then mounts the render-effect hook (A), the View.setBackground hook (B) and, for the
 * gallery key only, a hook on the blur button wrapper. Each hook rereads the cached switches and
 * the sf render mode before it acts. Button glass and B decor keep per-view state in weak maps and
 * resync in preDraw listeners. Effects are written through the reflected setBackgroundRenderEffect
 * method, with selfProbeActive set so the A hook lets those writes through unchanged.
 */
package com.alvidex.liquidglass.hook

import android.graphics.Outline
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.debug.AppGlassWorkbench
import com.alvidex.liquidglass.glass.GlassRegistry
import com.alvidex.liquidglass.log.Lg
import com.alvidex.liquidglass.sf.SfGlassChannel
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * 应用内控件玻璃 hook。
 *
 * 入口：
 *   A 族：OplusViewBackgroundRenderEffect#setBackgroundRenderEffect(RenderEffect, View)。
 *   B 族：View#setBackground(Drawable)，背景为 BackgroundBlurDrawable 时挂叠加 decor。
 *   Gallery 的 BlurButtonWrapperView：自绘 shader 玻璃按钮及探针。
 *
 * 开关 key 按 install 的 packageName 查表；查不到则不安装。
 */
object AppGlassHook {

    private const val TAG = "AppGlass"
    /**
     * Assigned by install even when the package is unmapped. Until then glassEnabled and
     * probeEnabled return false, and SfGlassChannel.renderMode receives null.
     */
    private var api: XposedInterface? = null

    // setBackgroundRenderEffect 所在类。
    private const val CLASS_VIEW_BG_RENDER_EFFECT = "com.oplus.view.OplusViewBackgroundRenderEffect"
    /**
     * The same method name is used to mount the A hook and to look up the write entry that applies
     * glass effects.
     */
    private const val METHOD_SET_BACKGROUND_RENDER_EFFECT = "setBackgroundRenderEffect"

    // B 族类。
    private const val CLASS_BACKGROUND_BLUR_DRAWABLE = "com.android.internal.graphics.drawable.BackgroundBlurDrawable"
    /**
     * Only looked up when the process switch key is the gallery one.
     */
    private const val CLASS_BLUR_BUTTON_WRAPPER = "com.oplus.gallery.basebiz.widget.BlurButtonWrapperView"

    // 宿主包名 → 开关 key；各 key 的默认值。
    private val SWITCH_KEYS: Map<String, String> = mapOf(
        "com.coloros.gallery3d" to "gallery_glass_enable",
        "com.coloros.calculator" to "calculator_glass_enable",
        "com.coloros.smartsidebar" to "smart_sidebar_glass_enable",
        "com.coloros.assistantscreen" to "assistant_screen_glass_enable",
        "com.heytap.quicksearchbox" to "quick_search_glass_enable",
    )
    /**
     * Every listed default is false, so glass stays off in each mapped package until its switch is
     * turned on. A key that is missing here also falls back to false in install.
     */
    private val SWITCH_DEFAULTS: Map<String, Boolean> = mapOf(
        "gallery_glass_enable" to false,
        "calculator_glass_enable" to false,
        "smart_sidebar_glass_enable" to false,
        "assistant_screen_glass_enable" to false,
        "quick_search_glass_enable" to false,
    )
    // 当前进程的开关 key 与默认值（install 时确定）。
    @Volatile private var switchKey: String = ""
    @Volatile private var switchDefault: Boolean = false

    // B 族 decor 状态（WeakHashMap 不持有 view）。
    private val bDecorStates = WeakHashMap<View, BDecorState>()

    // 按 key 只记一次日志的去重集。
    private val loggedClasses = ConcurrentHashMap.newKeySet<String>()
    // 探针 shader 特效缓存（按 view 尺寸）。
    private val probeEffectCache = ConcurrentHashMap<String, RenderEffect>()
    // 已 bind 过的元素 identity 去重。
    private val boundElements = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Order matters: the switch key must be set before any hook runs, because every intercept
     * reads it through glassEnabled. Unmapped packages return before any hook is mounted.
     */
    fun install(api: XposedInterface, classLoader: ClassLoader, packageName: String) {
        this.api = api
        // 解析当前进程开关 key；查不到则不安装。
        val mappedKey = SWITCH_KEYS[packageName]
        if (mappedKey == null) {
            Lg.w(TAG, "unknown package " + packageName + ", skip install")
            return
        }
        switchKey = mappedKey
        // The elvis fallback only applies if a key in SWITCH_KEYS has no entry in SWITCH_DEFAULTS.
        switchDefault = SWITCH_DEFAULTS[mappedKey] ?: false
        Lg.i(TAG, "installing app glass hook into " + packageName + " (switch=" + mappedKey + " default=" + switchDefault + ")")

        // A 族：setBackgroundRenderEffect hook。
        mountBackgroundRenderEffectHook(api, classLoader)
        // B 族：View.setBackground hook。
        mountViewSetBackgroundHook(api)
        // 自绘按钮玻璃/探针：仅 Gallery 宿主。
        if (switchKey == "gallery_glass_enable") {
            // This also stores the write method in selfProbeSetBg. So button glass still has a
            // write entry when the A hook failed to mount but its class could be found.
            mountSelfProbeHook(api, classLoader)
            // Logs the probe switch once at install and fills its 500 ms cache.
            Lg.i(TAG, "probe switch read=" + probeEnabled())
        }
        // Runs for every mapped package, after the A and B hooks are in place.
        PageGlassEngine.install(api, classLoader, packageName)
        // 远端通道启动失败不影响其余 hook。
        try {
            // Any throwable from starting the agent is swallowed, so the workbench below still
            // starts.
            AppGlassAgent.ensureStarted(api, packageName)
        } catch (t: Throwable) {
            // ignore
        }
        AppGlassWorkbench.ensureStarted(api, packageName)
    }

    // ---------------- A 族 ----------------

    private var aFamilyMounted = false

    /**
     * The flag makes repeated installs in one process mount the hook only once. A class lookup
     * failure means the class does not exist in this process, so the A family is skipped without
     * error.
     */
    private fun mountBackgroundRenderEffectHook(api: XposedInterface, classLoader: ClassLoader) {
        if (aFamilyMounted) return
        val clazz = try {
            hostForName(CLASS_VIEW_BG_RENDER_EFFECT, classLoader)
        } catch (t: Throwable) {
            Lg.i(TAG, CLASS_VIEW_BG_RENDER_EFFECT + " unavailable in this process, A-family skipped")
            return
        }
        try {
            // getMethod finds public methods only. Every later write invokes this method with a
            // null receiver, so it is treated as static.
            val method = clazz.getMethod(METHOD_SET_BACKGROUND_RENDER_EFFECT, RenderEffect::class.java, View::class.java)
            api.hook(method)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain -> aFamilyIntercept(chain) }
            // Set only after the hook call succeeds, so a failed mount can be tried again by a
            // later install.
            aFamilyMounted = true
            // 同一方法复用作玻璃 effect 的写入口。
            selfProbeSetBg = method
            Lg.i(TAG, "mounted: " + CLASS_VIEW_BG_RENDER_EFFECT + "#" +
                METHOD_SET_BACKGROUND_RENDER_EFFECT + "(RenderEffect, View) (A-family)")
        } catch (t: Throwable) {
            Lg.e(TAG, "mount FAILED: " + CLASS_VIEW_BG_RENDER_EFFECT + "#" + METHOD_SET_BACKGROUND_RENDER_EFFECT, t)
        }
    }

    /**
     * Checks run in a fixed order: pass-through for this object's own writes, recording of the
     * host effect, the sf gate, button glass remount, probe swap, then page glass remount. Only
     * the first branch that produces an effect replaces argument 0. If no branch matches, or an
     * error occurs before proceeding, the host call runs with its original arguments at the end.
     */
    private fun aFamilyIntercept(chain: XposedInterface.Chain): Any? {
        // Set before the host's method runs, so a throw from it is passed on and not run again.
        var proceeded = false
        try {
            // 本类自己写 effect 时放行，避免递归。
            if (selfProbeActive) { proceeded = true; return chain.proceed() }

            // setBackgroundRenderEffect(RenderEffect, View)：arg0=原生 effect，arg1=宿主 View。
            val view = try {
                // Argument 1 is the target view in the (RenderEffect, View) signature. If it
                // cannot be read, every glass branch is skipped.
                chain.getArg(1) as? View
            } catch (t: Throwable) {
                null
            }
            if (view != null) {
                // 记录宿主原生 effect 供恢复（取不到则记 null）。
                val hostEffect = try {
                    chain.getArg(0) as? RenderEffect
                } catch (t: Throwable) {
                    null
                }
                // Recorded before the sf and switch gates, so restoring always sees the latest
                // host effect. An argument that is not a RenderEffect is stored as null, which
                // makes a later restore clear the effect.
                lastHostEffect[view] = hostEffect
                // sf 渲染模式下 A 族不做处理。
                if (SfGlassChannel.renderMode(api) == "sf") {
                    // The log key is constant, so this logs once per process however many views
                    // pass through.
                    logOnce("sf-gate:a-family", "sf mode: A-family four-leg off (mode=sf entry=setBackgroundRenderEffect)")
                    proceeded = true
                    return chain.proceed()
                }
                // Only the button and probe branches depend on this switch. The page glass check
                // below runs even when the switch is off.
                if (glassEnabled()) {
                    registerElement(view, view.javaClass.name, "A")
                    // 已玻璃化的按钮：宿主重写 effect 时换成按当前尺寸重建的玻璃 effect。
                    val buttonState = buttonGlassStates[view]
                    // When the probe switch is on, button remount is skipped so the probe branch
                    // can take over. Views whose shader failed to compile are left to the B decor.
                    if (buttonState != null && buttonState.applied && !buttonState.compileFailed && !probeEnabled()) {
                        val fresh = freshButtonEffect(view, buttonState)
                        if (fresh != null) {
                            // The arguments are copied so that only the effect changes and the
                            // host view is passed on as it was.
                            val args = chain.args.toTypedArray()
                            args[0] = fresh
                            logOnce("glass:remount:" + view.javaClass.name,
                                "button glass remount view=" + view.javaClass.name)
                            proceeded = true
                            return chain.proceed(args)
                        }
                    }
                    // Gallery 探针开关打开时换成探针 effect。
                    if (switchKey == "gallery_glass_enable" && probeEnabled()) {
                        // Returns null when the probe shader build throws or yields nothing. In
                        // that case the host effect goes through unchanged and a size-skip is
                        // logged.
                        val probeEffect = cachedProbeEffect(view.width, view.height)
                        if (probeEffect != null) {
                            val args = chain.args.toTypedArray()
                            args[0] = probeEffect
                            logOnce("probe:swap:" + view.javaClass.name,
                                "A probe swapped view=" + view.javaClass.name +
                                    " " + view.width + "x" + view.height)
                            proceeded = true
                            return chain.proceed(args)
                        } else {
                            logOnce("probe:size-skip:" + view.javaClass.name,
                                "probe:size-skip view=" + view.javaClass.name +
                                    " " + view.width + "x" + view.height)
                        }
                    }
                }
                // 页面玻璃已施加的 view：换成按当前尺寸重建的页面玻璃 effect。
                if (PageGlassEngine.isApplied(view)) {
                    val fresh = PageGlassEngine.freshGlassEffect(view)
                    if (fresh != null) {
                        val args = chain.args.toTypedArray()
                        args[0] = fresh
                        logOnce("page-remount:" + view.javaClass.name,
                            "page glass remount view=" + view.javaClass.name)
                        proceeded = true
                        return chain.proceed(args)
                    }
                }
            }
        } catch (t: Throwable) {
            // Errors raised before proceeding are logged, and control falls through to the single
            // proceed at the end.
            if (proceeded) throw t
            Lg.e(TAG, "A-family intercept error", t)
        }
        // Reached when no branch replaced the effect or an error occurred before any proceed.
        return chain.proceed()
    }

    // ---------------- B 族 ----------------

    private var bFamilyMounted = false

    /**
     * Hooking View itself means this intercept runs for every setBackground call in the process,
     * so the intercept must stay cheap and must not throw.
     */
    private fun mountViewSetBackgroundHook(api: XposedInterface) {
        if (bFamilyMounted) return
        try {
            val method: Method = View::class.java.getDeclaredMethod("setBackground", Drawable::class.java)
            method.isAccessible = true
            api.hook(method)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain -> bFamilyIntercept(chain) }
            bFamilyMounted = true
            Lg.i(TAG, "mounted: android.view.View#setBackground(Drawable) " +
                "(B-family " + CLASS_BACKGROUND_BLUR_DRAWABLE + ")")
        } catch (t: Throwable) {
            Lg.e(TAG, "mount FAILED: android.view.View#setBackground", t)
        }
    }

    /**
     * The sf gate comes first, so in sf mode page glass is not even notified. The hook never
     * changes the drawable; it only registers the view and attaches a decor overlay beside it.
     */
    private fun bFamilyIntercept(chain: XposedInterface.Chain): Any? {
        // As in the A family: a throw from the host's method is passed on and not run again.
        var proceeded = false
        try {
            // sf 渲染模式下 B 族不做处理。
            if (SfGlassChannel.renderMode(api) == "sf") {
                logOnce("sf-gate:b-family", "sf mode: B-family four-leg off (mode=sf entry=View.setBackground)")
                proceeded = true
                return chain.proceed()
            }
            // The receiver is the view whose background is being set.
            val view = chain.getThisObject() as? View
            // 通知页面玻璃：宿主设置了背景。
            if (view != null) PageGlassEngine.onHostBackgroundSet(view)
            if (glassEnabled()) {
                val param = try {
                    chain.getArg(0) as? Drawable
                } catch (t: Throwable) {
                    null
                }
                if (view != null && param != null &&
                    param.javaClass.name == CLASS_BACKGROUND_BLUR_DRAWABLE) {
                    registerElement(view, view.javaClass.name, "B")
                    // Only a preDraw listener is attached here. The overlay itself is added in
                    // syncBDecor once the view has a non-zero size.
                    ensureBDecor(view)
                }
            }
        } catch (t: Throwable) {
            if (proceeded) throw t
            Lg.e(TAG, "B-family intercept error", t)
        }
        // Always proceeds with the original arguments, because this family decorates and never
        // replaces.
        return chain.proceed()
    }

    // ---------------- BlurButtonWrapperView 自绘玻璃/探针 ----------------

    private var selfProbeMounted = false

    // 已挂探针 preDraw listener 的 view。
    private val selfProbeScheduled = WeakHashMap<View, Boolean>()

    /**
     * Both the wrapper class and the write method must resolve, otherwise nothing is mounted.
     * Lifecycle hooks are preferred; constructors are hooked only if no lifecycle method is found
     * or its hook fails.
     */
    private fun mountSelfProbeHook(api: XposedInterface, classLoader: ClassLoader) {
        if (selfProbeMounted) return
        val wrapperClass = try {
            hostForName(CLASS_BLUR_BUTTON_WRAPPER, classLoader)
        } catch (t: Throwable) {
            Lg.w(TAG, CLASS_BLUR_BUTTON_WRAPPER + " unavailable, self-probe skipped")
            return
        }
        val setBg = try {
            hostForName(CLASS_VIEW_BG_RENDER_EFFECT, classLoader)
                .getMethod(METHOD_SET_BACKGROUND_RENDER_EFFECT, RenderEffect::class.java, View::class.java)
        } catch (t: Throwable) {
            Lg.w(TAG, CLASS_VIEW_BG_RENDER_EFFECT + " unavailable, self-probe skipped")
            return
        }
        selfProbeSetBg = setBg
        // declaredMethods covers only methods the wrapper itself declares. An inherited lifecycle
        // method is not found here, which leads to the constructor fallback.
        val declared = wrapperClass.declaredMethods
        val attachMethod = declared.firstOrNull {
            it.name == "onAttachedToWindow" && it.parameterTypes.isEmpty()
        }
        val sizeMethod = declared.firstOrNull {
            it.name == "onSizeChanged" && it.parameterTypes.size == 4 &&
                it.parameterTypes.all { p -> p == Int::class.javaPrimitiveType }
        }
        // 优先 onAttachedToWindow()，其次 onSizeChanged(int, int, int, int)。
        val lifecycle = attachMethod ?: sizeMethod
        // If hooking the lifecycle method throws, control drops through to the constructor loop
        // below.
        if (lifecycle != null) {
            try {
                lifecycle.isAccessible = true
                api.hook(lifecycle)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        val result = chain.proceed()
                        try {
                            val view = chain.getThisObject() as? View
                            if (view != null) {
                                // Both run on every attach or size change. scheduleSelfProbe skips
                                // views that already have a pending listener, and
                                // ensureButtonGlass re-adds the existing listener rather than
                                // adding a second one.
                                scheduleSelfProbe(view)
                                ensureButtonGlass(view)
                            }
                        } catch (t: Throwable) {
                            Lg.w(TAG, "self-probe schedule error", t)
                        }
                        result
                    }
                selfProbeMounted = true
                Lg.i(TAG, "self-probe mounted on " + wrapperClass.name + "#" + lifecycle.name + " (declared)")
                return
            } catch (t: Throwable) {
                Lg.w(TAG, "self-probe lifecycle hook FAILED " + wrapperClass.name + "#" + lifecycle.name, t)
            }
        }
        // 兜底：hook 构造器，attach 时再挂。
        var hooked = 0
        // Each constructor is hooked on its own, so one failure does not stop the others.
        for (ctor in wrapperClass.declaredConstructors) {
            try {
                ctor.isAccessible = true
                api.hook(ctor)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        val result = chain.proceed()
                        try {
                            val view = chain.getThisObject() as? View
                            view?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                                override fun onViewAttachedToWindow(attached: View) {
                                    // The listener removes itself on the first attach, so later
                                    // re-attaches do not trigger it again.
                                    attached.removeOnAttachStateChangeListener(this)
                                    scheduleSelfProbe(attached)
                                    ensureButtonGlass(attached)
                                }

                                override fun onViewDetachedFromWindow(detached: View) {
                                }
                            })
                        } catch (t: Throwable) {
                            Lg.w(TAG, "self-probe attach listener error", t)
                        }
                        result
                    }
                hooked++
            } catch (t: Throwable) {
                Lg.w(TAG, "self-probe ctor hook FAILED " + wrapperClass.name, t)
            }
        }
        // Counts as mounted only if at least one constructor hook succeeded. With zero hooks, a
        // later install may try again.
        selfProbeMounted = hooked > 0
        Lg.i(TAG, "self-probe mounted on " + wrapperClass.name + " constructors x" + hooked)
    }

    /** 挂一次性 preDraw listener：开关与探针均开且尺寸就绪时施加探针；开关关闭时直接撤下。 */
    private fun scheduleSelfProbe(view: View) {
        // The map entry lasts while a listener is pending and is removed together with it, so a
        // later attach can schedule the probe again.
        if (selfProbeScheduled.containsKey(view)) return
        // The observer from scheduling time is kept as a fallback for removal, because the view
        // may later return a different observer. Removal uses whichever observer is still alive.
        val observer = view.viewTreeObserver
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val current = view.viewTreeObserver
                if (glassEnabled() && probeEnabled()) {
                    // Sizes of 1 px or less keep the listener in place, so a 0x0 button is retried
                    // on each frame until it is laid out.
                    if (view.width > 1 && view.height > 1) {
                        removeSelfProbeListener(view, this, current, observer)
                        applySelfProbe(view)
                    }
                    // Returning true lets every frame draw; the listener never cancels drawing.
                    return true
                }
                // With the switch or the probe off, the listener is removed without applying
                // anything.
                removeSelfProbeListener(view, this, current, observer)
                return true
            }
        }
        try {
            observer.addOnPreDrawListener(listener)
            selfProbeScheduled[view] = true
        } catch (t: Throwable) {
            Lg.w(TAG, "self-probe preDraw add failed", t)
        }
    }

    private fun removeSelfProbeListener(
        view: View,
        listener: ViewTreeObserver.OnPreDrawListener,
        current: ViewTreeObserver,
        fallback: ViewTreeObserver,
    ) {
        // The map entry is cleared first, so the view can be rescheduled even if removing the
        // listener throws.
        selfProbeScheduled.remove(view)
        try {
            (if (current.isAlive) current else fallback).removeOnPreDrawListener(listener)
        } catch (t: Throwable) {
            // ignore
        }
    }

    /**
     * Does nothing without a write method. A missing probe effect is logged once per view class.
     */
    private fun applySelfProbe(view: View) {
        val setBg = selfProbeSetBg ?: return
        val effect = cachedProbeEffect(view.width, view.height)
        if (effect == null) {
            logOnce("probe:size-skip:" + view.javaClass.name,
                "probe:size-skip view=" + view.javaClass.name + " " + view.width + "x" + view.height)
            return
        }
        // While set, the A hook proceeds unchanged before it records anything, so the probe is not
        // recorded as the host effect in lastHostEffect.
        selfProbeActive = true
        try {
            setBg.invoke(null, effect, view)
            logOnce("probe:self-swap:" + view.javaClass.name,
                "self probe swapped view=" + view.javaClass.name + " " + view.width + "x" + view.height)
        } catch (t: Throwable) {
            logOnce("probe:self-error", "self probe invoke failed: " + t.message)
        } finally {
            // Reset in finally, so a failed invoke cannot leave the A hook stuck in pass-through.
            selfProbeActive = false
        }
    }

    /**
     * The key is the size, for example "120x48" for a 120 by 48 view. Failed builds are not
     * cached, so they are tried again on each call, but the compile error is logged only once.
     */
    private fun cachedProbeEffect(width: Int, height: Int): RenderEffect? {
        val key = width.toString() + "x" + height
        val cached = probeEffectCache[key]
        if (cached != null) return cached
        val built = try {
            AppGlassProbeShader.createEffect(width, height)
        } catch (t: Throwable) {
            logOnce("probe:compile-error", "probe shader compile failed: " + t.message)
            null
        }
        if (built != null) {
            // When 16 entries are reached, the whole cache is cleared before inserting, so the
            // 17th distinct size leaves one entry.
            if (probeEffectCache.size >= 16) probeEffectCache.clear()
            probeEffectCache[key] = built
        }
        return built
    }

    /** 按钮实例 ↔ [ButtonGlassState]。 */
    private val buttonGlassStates = WeakHashMap<View, ButtonGlassState>()

    /** 为按钮挂 preDraw 同步 listener；已有状态时先移除再加回，保证在位且不重复。 */
    private fun ensureButtonGlass(view: View) {
        val existing = buttonGlassStates[view]
        if (existing != null) {
            try {
                view.viewTreeObserver.removeOnPreDrawListener(existing.listener)
            } catch (t: Throwable) {
                // ignore
            }
            try {
                view.viewTreeObserver.addOnPreDrawListener(existing.listener)
            } catch (t: Throwable) {
                Lg.w(TAG, "button glass preDraw re-add failed", t)
            }
            return
        }
        // The state is stored even if adding the listener fails, so a later ensureButtonGlass call
        // retries the add.
        val state = ButtonGlassState(view)
        buttonGlassStates[view] = state
        try {
            view.viewTreeObserver.addOnPreDrawListener(state.listener)
        } catch (t: Throwable) {
            Lg.w(TAG, "button glass preDraw add failed", t)
        }
    }

    /** preDraw 同步：开 → 尺寸就绪时施加；关/探针开 → 恢复。 */
    private fun syncButtonGlass(view: View) {
        val state = buttonGlassStates[view] ?: return
        // A compile failure is permanent for the view; from then on the B decor handles it.
        if (state.compileFailed) return
        // sf 渲染模式下撤销按钮玻璃。
        if (SfGlassChannel.renderMode(api) == "sf") {
            if (state.applied) restoreButtonGlass(view, state)
            logOnce("sf-gate:button-sync", "sf mode: button glass off (mode=sf entry=syncButtonGlass)")
            return
        }
        // When the probe is on, the probe owns the effect, so button glass is undone.
        if (probeEnabled() || !glassEnabled()) {
            if (state.applied) restoreButtonGlass(view, state)
            return
        }
        // Only the first application happens here. Size changes after that are handled when the
        // host rewrites the effect and the A hook remounts a fresh one.
        if (!state.applied && view.width > 1 && view.height > 1) {
            glassifyButton(view, state)
        }
    }

    private fun glassifyButton(view: View, state: ButtonGlassState) {
        val setBg = selfProbeSetBg ?: return
        val corner = resolveButtonCornerRadius(view)
        // 复用同一 Instance，只更新尺寸与圆角。
        val instance: AppGlassBackdropShader.Instance? = try {
            // An existing Instance is resized in place. A new one is stored only when
            // createInstance returns non-null.
            val inst = state.instance
            if (inst != null) {
                inst.update(view.width, view.height, corner)
                inst
            } else AppGlassBackdropShader.createInstance(view.width, view.height, corner, true)
                ?.also { state.instance = it }
        } catch (t: Throwable) {
            // Any throwable from building or updating the instance is recorded and treated as a
            // compile failure.
            noteGlassCompileError(t); null
        }
        if (instance == null) {
            // 编译失败：该 view 之后改走 decor。
            state.compileFailed = true
            Lg.w(TAG, "button glass compile failed, fallback decor view=" + view.javaClass.name +
                " error=" + lastGlassCompileError)
            ensureBDecor(view)
            return
        }
        selfProbeActive = true
        try {
            setBg.invoke(null, instance.effect, view)
            // applied is set only after the invoke succeeds, so a failed write is retried on the
            // next preDraw.
            state.applied = true
            registerElement(view, view.javaClass.name, "G")
            logOnce("glass:button:" + view.javaClass.name,
                "button glass applied view=" + view.javaClass.name + " " + view.width + "x" + view.height +
                    " corner=" + corner)
        } catch (t: Throwable) {
            logOnce("glass:button-error", "button glass invoke failed: " + t.message)
        } finally {
            selfProbeActive = false
        }
    }

    private fun restoreButtonGlass(view: View, state: ButtonGlassState) {
        val setBg = selfProbeSetBg ?: return
        // 恢复宿主原生 effect（null 即清空）。
        val original = lastHostEffect[view]
        selfProbeActive = true
        try {
            setBg.invoke(null, original, view)
            // Clearing applied lets a later sync apply glass again once the switch is back on and
            // the probe is off.
            state.applied = false
            logOnce("glass:button-restore:" + view.javaClass.name,
                "button glass restored view=" + view.javaClass.name +
                    " origEffect=" + (if (original == null) "null" else "held"))
        } catch (t: Throwable) {
            logOnce("glass:button-restore-error", "button glass restore failed: " + t.message)
        } finally {
            selfProbeActive = false
        }
    }

    // 本类写 effect 期间为 true，A 族 hook 据此放行。
    @Volatile private var selfProbeActive = false

    /**
     * Written by noteGlassCompileError and cachedGlassEffect. It keeps only the most recent error,
     * which appears in the decor fallback log.
     */
    @Volatile internal var lastGlassCompileError: String? = null
        private set

    internal fun noteGlassCompileError(t: Throwable) {
        lastGlassCompileError = t.javaClass.name + ": " + t.message
    }

    // 宿主原生 effect（施加前记录，恢复用）。
    private val lastHostEffect = WeakHashMap<View, RenderEffect?>()

    /** 按当前尺寸/圆角刷新并取最新 effect；无 Instance 时走缓存。 */
    private fun freshButtonEffect(view: View, state: ButtonGlassState): RenderEffect? {
        // Without an Instance, the effect comes from the shared cache keyed by size and rounded
        // corner.
        val inst = state.instance
            ?: return cachedGlassEffect(view.width, view.height, resolveButtonCornerRadius(view))
        // Updates the existing Instance to the current size and corner so that its effect matches
        // the view.
        inst.update(view.width, view.height, resolveButtonCornerRadius(view))
        return inst.effect
    }

    /** 按尺寸与取整圆角缓存玻璃 effect，避免重复编译。 */
    private val glassEffectCache = ConcurrentHashMap<String, RenderEffect>()

    /**
     * The corner is truncated in the key, for example 200 by 80 with corner 40.6 becomes
     * "200x80@40", so corners within the same whole pixel share one effect. The cache uses the
     * same rule of clearing at 16 entries. Failed builds are not cached.
     */
    internal fun cachedGlassEffect(width: Int, height: Int, cornerRadius: Float): RenderEffect? {
        val key = width.toString() + "x" + height + "@" + cornerRadius.toInt()
        val cached = glassEffectCache[key]
        if (cached != null) return cached
        val built = try {
            AppGlassBackdropShader.createEffect(width, height, cornerRadius, true)
        } catch (t: Throwable) {
            lastGlassCompileError = t.javaClass.name + ": " + t.message
            null
        }
        if (built != null) {
            if (glassEffectCache.size >= 16) glassEffectCache.clear()
            glassEffectCache[key] = built
        }
        return built
    }

    /**
     * 按钮圆角（像素）：优先取 outline 圆角（须在 (0, 短边] 内）；
     * 否则按短边兜底（≤96 取 50%，否则 30%）。
     */
    internal fun resolveButtonCornerRadius(view: View): Float {
        // Worked fallback: an 80 by 40 button with no usable outline has a short side of 40, which
        // is at most 96, giving 20. A 300 by 120 button gives 120 × 0.3 = 36.
        val maxCorner = minOf(view.width, view.height).toFloat()
        try {
            val outline = Outline()
            // A null outline provider throws here and is caught, so the short-side fallback is
            // used.
            view.outlineProvider.getOutline(view, outline)
            val c = outline.radius
            // A radius of zero, as from a non-rounded outline, fails this check and uses the
            // fallback.
            if (c > 0f && c <= maxCorner) return c
        } catch (t: Throwable) {
            // outline 不可取走兜底
        }
        return maxCorner * (if (maxCorner <= 96f) 0.5f else 0.3f)
    }

    // ---------------- B 族叠加 decor ----------------

    /** 为 view 挂 decor 同步 listener；已有状态时先移除再加回。 */
    internal fun ensureBDecor(view: View) {
        val existing = bDecorStates[view]
        if (existing != null) {
            try {
                view.viewTreeObserver.removeOnPreDrawListener(existing.listener)
            } catch (t: Throwable) {
                // ignore
            }
            try {
                view.viewTreeObserver.addOnPreDrawListener(existing.listener)
            } catch (t: Throwable) {
                Lg.w(TAG, "preDraw listener re-add failed", t)
            }
            return
        }
        // The state is stored before the add, so a failed add is retried by the next ensureBDecor
        // call.
        val state = BDecorState(view)
        bDecorStates[view] = state
        try {
            view.viewTreeObserver.addOnPreDrawListener(state.listener)
        } catch (t: Throwable) {
            Lg.w(TAG, "preDraw listener add failed", t)
        }
    }

    /** preDraw 同步 decor：开 → 按尺寸更新 bounds 并加入 overlay；关/sf → 移除。 */
    private fun syncBDecor(view: View) {
        val state = bDecorStates[view] ?: return
        // sf mode removes an added overlay even when glass is on, matching the A and B gates.
        if (SfGlassChannel.renderMode(api) == "sf") {
            if (state.overlayAdded) {
                try {
                    view.overlay.remove(state.drawable)
                } catch (t: Throwable) {
                    // ignore
                }
                state.overlayAdded = false
            }
            logOnce("sf-gate:decor-sync", "sf mode: B decor off (mode=sf entry=syncBDecor)")
            return
        }
        // The decor stays while either the per-app switch or page glass is on.
        if (!glassEnabled() && !PageGlassEngine.pageGlassEnabled()) {
            if (state.overlayAdded) {
                try {
                    view.overlay.remove(state.drawable)
                } catch (t: Throwable) {
                    // ignore
                }
                state.overlayAdded = false
            }
            return
        }
        val width = view.width
        val height = view.height
        // A zero-size view gets nothing, and its overlay is first added after layout.
        if (width > 0 && height > 0) {
            // Bounds are reset only when the size changes, for example when a view first laid out
            // at 100 by 40 later becomes 120 by 40.
            if (width != state.lastW || height != state.lastH) {
                state.lastW = width
                state.lastH = height
                state.drawable.setBounds(Rect(0, 0, width, height))
            }
            // overlayAdded stays false after a failed add, so the add is retried on the next
            // frame.
            if (!state.overlayAdded) {
                try {
                    view.overlay.add(state.drawable)
                    state.overlayAdded = true
                    logOnce("b-decor:" + view.javaClass.name,
                        "B decor overlay added view=" + view.javaClass.name + " " + width + "x" + height)
                } catch (t: Throwable) {
                    Lg.w(TAG, "overlay add failed", t)
                }
            }
        }
    }

    /** 每个 view 的 B 族 decor 状态：decor drawable + preDraw 同步 listener。 */
    private class BDecorState(view: View) {
        /**
         * The listener holds the view through a weak reference. A WeakHashMap holds its values
         * strongly, so a strong reference from the state back to the view would keep the view from
         * being collected.
         */
        val viewRef = WeakReference(view)
        /**
         * The density is read once, when the state is created.
         */
        val drawable = AppGlassDecorDrawable(view.resources.displayMetrics.density)
        var overlayAdded = false
        var lastW = 0
        var lastH = 0
        /**
         * Always returns true, so drawing is never cancelled. After the view is collected it does
         * nothing.
         */
        val listener = ViewTreeObserver.OnPreDrawListener {
            viewRef.get()?.let { AppGlassHook.syncBDecor(it) }
            true
        }
    }

    /** 每个按钮的玻璃状态：是否已施加、是否编译失败、shader 实例 + preDraw 同步 listener。 */
    private class ButtonGlassState(view: View) {
        /**
         * Held weakly for the same reason as in BDecorState: the state is a WeakHashMap value.
         */
        val viewRef = WeakReference(view)
        var applied = false
        var compileFailed = false
        /**
         * Shared by glassifyButton and freshButtonEffect, so updates reuse one compiled shader
         * instance.
         */
        var instance: AppGlassBackdropShader.Instance? = null
        val listener = ViewTreeObserver.OnPreDrawListener {
            viewRef.get()?.let { AppGlassHook.syncButtonGlass(it) }
            true
        }
    }

    /**
     * 登记宿主 view（family："A"=A 族 / "B"=B 族 / "G"=自绘玻璃）及其背景 drawable。
     * identity 去重，超过 512 项清空；日志按类名只记一次。
     */
    internal fun registerElement(view: View, viewClass: String, family: String) {
        // View and background identity hashes share one set, and each value is bound to
        // GlassRegistry only the first time it is seen.
        val viewId = System.identityHashCode(view)
        if (boundElements.add(viewId)) {
            // The 513th entry empties the set, so elements seen before are bound again when they
            // next pass through.
            if (boundElements.size > 512) boundElements.clear()
            GlassRegistry.bind(viewId, view, viewClass)
            // The log key is the class name alone, so the family shown is the first one seen for
            // that class.
            logOnce("view:$viewClass", "glass element [$family] view=$viewClass w=${view.width} h=${view.height}")
        }
        // 背景 drawable 单独去重登记。
        val bg = try { view.background } catch (t: Throwable) { null }
        if (bg != null) {
            val bid = System.identityHashCode(bg)
            if (boundElements.add(bid)) {
                if (boundElements.size > 512) boundElements.clear()
                GlassRegistry.bind(bid, bg, viewClass)
            }
        }
    }

    /** setBackgroundRenderEffect 写入口；为 null 时玻璃写入不可用。 */
    @Volatile private var selfProbeSetBg: Method? = null

    /**
     * Returns null while no mount has found the write method.
     */
    internal fun glassSetBgMethod(): Method? = selfProbeSetBg

    /** 经 setBackgroundRenderEffect 写入玻璃 effect；写入期间置 selfProbeActive 防递归。 */
    internal fun applyGlassEffect(view: View, effect: RenderEffect): Boolean {
        // Returns false when there is no write method or the invoke throws. The flag keeps the A
        // hook from recording this effect as the host's.
        val setBg = selfProbeSetBg ?: return false
        selfProbeActive = true
        return try {
            setBg.invoke(null, effect, view)
            true
        } catch (t: Throwable) {
            Lg.w(TAG, "applyGlassEffect failed view=" + view.javaClass.name, t)
            false
        } finally {
            selfProbeActive = false
        }
    }

    /** 恢复宿主原生 effect（null=设空）。 */
    internal fun restoreHostEffect(view: View): Boolean {
        val setBg = selfProbeSetBg ?: return false
        // Same null behavior as restoreButtonGlass: a view with no recorded host effect gets its
        // effect cleared.
        val original = lastHostEffect[view]
        selfProbeActive = true
        return try {
            setBg.invoke(null, original, view)
            true
        } catch (t: Throwable) {
            Lg.w(TAG, "restoreHostEffect failed view=" + view.javaClass.name, t)
            false
        } finally {
            selfProbeActive = false
        }
    }

    // 开关读取：key 取自 [switchKey]，结果缓存 500ms。
    @Volatile private var cachedSwitch = false
    @Volatile private var cachedSwitchAtMs = 0L
    @Volatile private var switchLogged = false
    private const val SWITCH_TTL_MS = 500L
    /**
     * Preferences are read at most once per 500 ms window. For example, after a read at 10000 ms,
     * calls up to 10500 ms reuse the value and a call at 10501 ms reads again.
     */
    private fun glassEnabled(): Boolean {
        val nowMs = SystemClock.uptimeMillis()
        if (nowMs - cachedSwitchAtMs > SWITCH_TTL_MS) {
            // The timestamp is set before the read, so a failed read is also reused for the whole
            // window.
            cachedSwitchAtMs = nowMs
            val prev = cachedSwitch
            // With no api, the result is false whatever the key's default.
            cachedSwitch = try { api?.let { Prefs.read(it).getBoolean(switchKey, switchDefault) } ?: false } catch (t: Throwable) {
                Lg.w(TAG, "prefs read $switchKey failed, default false", t); false
            }
            val changed = cachedSwitch != prev
            // Logs the first read and every change after it, not every refresh.
            if (changed || !switchLogged) {
                switchLogged = true
                Lg.i(TAG, "switch $switchKey = $cachedSwitch")
            }
        }
        return cachedSwitch
    }

    // gallery_shader_probe_enable：探针开关，默认 false，结果缓存 500ms。
    @Volatile private var cachedProbe = false
    @Volatile private var cachedProbeAtMs = 0L
    @Volatile private var probeLogged = false
    /**
     * Same 500 ms caching as glassEnabled, with a fixed key and a false default.
     */
    private fun probeEnabled(): Boolean {
        val nowMs = SystemClock.uptimeMillis()
        if (nowMs - cachedProbeAtMs > SWITCH_TTL_MS) {
            cachedProbeAtMs = nowMs
            val prev = cachedProbe
            cachedProbe = try { api?.let { Prefs.read(it).getBoolean("gallery_shader_probe_enable", false) } ?: false } catch (t: Throwable) {
                Lg.w(TAG, "prefs read gallery_shader_probe_enable failed, default false", t); false
            }
            val changed = cachedProbe != prev
            if (changed || !probeLogged) {
                probeLogged = true
                Lg.i(TAG, "switch gallery_shader_probe_enable = $cachedProbe")
            }
        }
        return cachedProbe
    }

    /**
     * The set is never cleared, so each key logs once per process. Keys that contain class names
     * add one entry per class seen.
     */
    private fun logOnce(key: String, msg: String) {
        if (!loggedClasses.add(key)) return
        Lg.i(TAG, msg)
    }

    /**
     * Looks the class up without initializing it. Only a ClassNotFoundException moves on to
     * Class.forName(name), which uses this class's own loader. Other errors reach the callers,
     * which catch Throwable.
     */
    private fun hostForName(name: String, loader: ClassLoader?): Class<*> {
        if (loader != null) {
            return try {
                Class.forName(name, false, loader)
            } catch (t: ClassNotFoundException) {
                Class.forName(name)
            }
        }
        return Class.forName(name)
    }
}
