/*
 * Hooks two control-center drawing paths and leaves native drawing in place whenever a lookup or
 * an inputs check fails. For the vertical seek bar, drawActiveMixColorTrack runs inside a canvas
 * clip built from the slider's current progress rect and radius. That clip uses a smooth-corner
 * path from an optional utility class when it succeeds, and a plain rounded rect otherwise. For
 * tile icons, three icon-view methods record which icon owns each background drawable.
 * TileTransitionDrawable.draw is then skipped for icons inside a wide tile when both flags are on.
 * All log output passes through a per-key time throttle.
 */
package com.alvidex.liquidglass.hook

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * 收紧控制中心直接绘制的两个表面：主滑杆的进度填充，以及横向按钮内的独立图标底层。
 */
internal object QsSurfaceHook {
    private const val TAG = "lg-qs"
    private const val ICON = "com.oplus.systemui.plugins.qs.customize.view.tile.OplusQSIconView"
    private const val ICON_TRANSITION =
        "com.oplus.systemui.qs.base.res.drawable.TileTransitionDrawable"
    private const val SLIDER = "com.oplus.systemui.qs.base.seek.OplusQsVerticalSeekBar"
    /**
     * Minimum gap between two log lines that share a key.
     */
    private const val THROTTLE_MS = 2_000L

    /**
     * A weak drawable key and a weak view reference, so this map never keeps either alive. It is
     * written after the icon methods run and read in the transition draw.
     */
    private val iconBackgrounds = Collections.synchronizedMap(
        WeakHashMap<Drawable, WeakReference<View>>()
    )
    private val throttleAt = ConcurrentHashMap<String, Long>()

    /**
     * @param enabled 是否对模块接管的表面生效。
     * @param hideSecondary 是否同时跳过横向按钮的独立图标底层。
     */
    fun install(
        api: XposedInterface,
        loader: ClassLoader,
        enabled: () -> Boolean,
        hideSecondary: () -> Boolean
    ) {
        // Each installer catches its own failures, so a missing slider class does not stop the
        // icon hook, and the reverse.
        installSlider(api, loader, enabled)
        // The flags are read at draw time, so changing them takes effect without reinstalling.
        installIconBackground(api, loader) { enabled() && hideSecondary() }
    }

    private fun installIconBackground(
        api: XposedInterface,
        loader: ClassLoader,
        enabled: () -> Boolean
    ) {
        try {
            // initialize=false loads the class without running its static initializers.
            val icon = Class.forName(ICON, false, loader)
            val bgField = icon.getDeclaredField("iconBgView").apply { isAccessible = true }
            val associate = arrayOf(
                icon.getDeclaredMethod("onAttachedToWindow"),
                icon.getDeclaredMethod(
                    "onLayout",
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType
                ),
                icon.getDeclaredMethod("updateIconBgDrawable")
            )
            // The mapping is taken after proceed, so it reflects the background the original
            // method just set. Repeating it on attach, layout and drawable update keeps it current
            // when the drawable is replaced.
            for (method in associate) {
                api.hook(method)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        val result = chain.proceed()
                        try {
                            val owner = chain.thisObject as? View
                            // With a null owner, an instance-field get throws; the catch below
                            // swallows that.
                            val bg = bgField.get(owner) as? View
                            val drawable = bg?.background
                            if (owner != null && drawable != null) {
                                iconBackgrounds[drawable] = WeakReference(owner)
                            }
                        } catch (_: Throwable) {
                            // Drawable 到 icon 的映射只用于父级判断；失败时走原生路径。
                        }
                        result
                    }
            }
            val transition = Class.forName(ICON_TRANSITION, false, loader)
                .getDeclaredMethod("draw", Canvas::class.java)
            api.hook(transition)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val icon = iconBackgrounds[chain.thisObject]?.get()
                    if (icon != null && hasWideTileParent(icon) && enabled()) {
                        logThrottled(
                            "qs-icon-bg",
                            "横向按钮独立图标底层已跳过；保留图标和状态色",
                            null
                        )
                        // Returning without proceed skips the original draw, so only the
                        // background layer is lost for this call.
                        return@intercept null
                    }
                    chain.proceed()
                }
            Lg.i(TAG, "[qs-icon-hook] 已挂载横向按钮图标底层；待实际绘制")
        } catch (t: Throwable) {
            logThrottled("qs-icon-fail", "横向按钮图标底层不可用，保持原生绘制", t)
        }
    }

    private fun hasWideTileParent(icon: View): Boolean {
        var parent = icon.parent as? View
        // Checks at most eight ancestors, starting from the direct parent. The walk stops early at
        // a non-View parent, and a wide tile farther up is not found.
        repeat(8) {
            val current = parent ?: return false
            if (QsSurfacePolicy.isWideTile(current.javaClass.name)) return true
            parent = current.parent as? View
        }
        return false
    }

    private fun installSlider(api: XposedInterface, loader: ClassLoader, enabled: () -> Boolean) {
        try {
            val slider = Class.forName(SLIDER, false, loader)
            // Any field missing anywhere in the class chain throws and abandons the whole slider
            // hook.
            val rectField = QsSurfacePolicy.field(slider, "mClipProgressRect")
            val radiusField = QsSurfacePolicy.field(slider, "mCurProgressRadius")
            val smoothField = QsSurfacePolicy.field(slider, "mBackgroundRoundCornerWeight")
            // One ClipState per slider, reused every frame instead of allocating a Path per draw.
            val states = Collections.synchronizedMap(WeakHashMap<Any, ClipState>())
            // Holds the singleton INSTANCE, create(Path) and addSmoothRoundRect. If any of them is
            // missing, only plain rounded rects are used.
            val adapter = try {
                val utils = Class.forName(
                    "com.oplus.posteffect.util.OplusPathAdapterCompatUtils",
                    false,
                    loader
                )
                Triple(
                    utils.getField("INSTANCE").get(null),
                    utils.getDeclaredMethod("create", Path::class.java),
                    utils.getDeclaredMethod(
                        "addSmoothRoundRect",
                        Any::class.java,
                        RectF::class.java,
                        FloatArray::class.java,
                        Path.Direction::class.java,
                        Float::class.javaPrimitiveType
                    )
                )
            } catch (_: Throwable) {
                null
            }
            val draw = slider.getDeclaredMethod("drawActiveMixColorTrack", Canvas::class.java)
            api.hook(draw)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val owner = chain.thisObject as? View
                    val canvas = chain.getArg(0) as? Canvas
                    val clip = if (owner != null && canvas != null && enabled()) {
                        try {
                            val innerRect = rectField.get(owner) as? Rect
                            val radius = radiusField.getFloat(owner)
                            // An empty rect, or a non-finite or non-positive radius, gives no
                            // usable outline, so the draw proceeds unclipped.
                            if (innerRect == null || innerRect.isEmpty || !radius.isFinite() || radius <= 0f) {
                                null
                            } else {
                                // getOrPut on a synchronized map is not atomic, so the map's own
                                // lock guards the check-and-insert.
                                val state = synchronized(states) {
                                    states.getOrPut(owner) { ClipState() }
                                }
                                state.rect.set(innerRect)
                                state.path.reset()
                                var smooth = false
                                val weight = smoothField.getFloat(owner)
                                // A zero or non-finite corner weight skips the smooth path.
                                if (adapter != null && weight.isFinite() && weight != 0f) {
                                    try {
                                        if (state.adapter == null) {
                                            // Created once per slider around state.path. Success
                                            // is then judged by a true return and by state.path no
                                            // longer being empty.
                                            state.adapter = adapter.second.invoke(adapter.first, state.path)
                                        }
                                        // Eight entries are four corners times x and y radii, all
                                        // set to the same value.
                                        state.radii.fill(radius)
                                        smooth = adapter.third.invoke(
                                            adapter.first,
                                            state.adapter,
                                            state.rect,
                                            state.radii,
                                            Path.Direction.CW,
                                            weight
                                        ) == true
                                    } catch (_: Throwable) {
                                        smooth = false
                                    }
                                }
                                // Fallback example: rect 0,0,40,200 with radius 20 yields a
                                // capsule with fully rounded ends.
                                if (!smooth || state.path.isEmpty) {
                                    state.path.reset()
                                    state.path.addRoundRect(state.rect, radius, radius, Path.Direction.CW)
                                }
                                state.path
                            }
                        } catch (t: Throwable) {
                            logThrottled("qs-slider-clip-fail", "滑杆外轮廓不可用，保持原生绘制", t)
                            null
                        }
                    } else null

                    if (canvas == null || clip == null) return@intercept chain.proceed()
                    // restoreToCount in finally removes the clip even if the original draw throws.
                    val save = canvas.save()
                    try {
                        canvas.clipPath(clip)
                        val result = chain.proceed()
                        logThrottled("qs-slider-clip", "进度填充已按滑杆当前外轮廓裁剪", null)
                        result
                    } finally {
                        canvas.restoreToCount(save)
                    }
                }
            Lg.i(TAG, "[qs-slider-hook] 已挂载控制中心进度外轮廓裁剪；待实际绘制")
        } catch (t: Throwable) {
            logThrottled("qs-slider-fail", "滑杆外轮廓兼容不可用，保持原生绘制", t)
        }
    }

    /**
     * Per-slider buffers reused across frames; the adapter is bound to this path.
     */
    private class ClipState {
        val path = Path()
        val rect = RectF()
        val radii = FloatArray(8)
        var adapter: Any? = null
    }

    private fun logThrottled(key: String, msg: String, tr: Throwable?) {
        val now = SystemClock.uptimeMillis()
        val previous = throttleAt[key]
        // Example: last logged at 10_000 ms, now 11_500 gives a 1_500 ms gap, under 2_000, so it
        // is suppressed; at 12_000 it logs again.
        if (previous != null && now - previous < THROTTLE_MS) return
        throttleAt[key] = now
        // Past 64 keys, every throttle is reset at once rather than letting the map grow.
        if (throttleAt.size > 64) throttleAt.clear()
        if (tr != null) Lg.w(TAG, "[$key] $msg", tr) else Lg.i(TAG, "[$key] $msg")
    }
}
