/*
 * Holds the built-in hook configuration as plain data. DEFAULT_HOOK_SPECS gives one HookSpec per
 * target method: a MatchSpec with class name, method name and parameter type names, a channel type
 * and hook point, an effect type, and optional probe, corner or suppress settings. Entries link to
 * each other only through strings such as id and probe group. DEFAULT_CORNER_CLASS_INDEX maps
 * eight target class names to the ids of specs that carry a CornerSpec and match that same class,
 * so renaming an id means updating both places. Both values are built once, on first access to the
 * object.
 */
package com.alvidex.liquidglass.config

import com.alvidex.liquidglass.hook.spec.ChannelSpec
import com.alvidex.liquidglass.hook.spec.CornerSpec
import com.alvidex.liquidglass.hook.spec.EffectSpec
import com.alvidex.liquidglass.hook.spec.FieldSpec
import com.alvidex.liquidglass.hook.spec.HookSpec
import com.alvidex.liquidglass.hook.spec.MatchSpec
import com.alvidex.liquidglass.hook.spec.ProbeSpec
import com.alvidex.liquidglass.hook.spec.SuppressSpec

/**
 * [HookSpec] 默认配置。
 */
object DefaultHooksJson {

    /**
     * Fully qualified name of the Canvas parameter type, in the same form as the other type
     * constants here. It is the most used parameter. Every draw, onDraw, drawBlurShader and
     * onDrawContent match lists it. It also appears in drawCapsuleBg. Its position differs from
     * spec to spec: it stands alone in most lists, comes before DRAWABLE in notif.cardMap and
     * comes after VIEW in seedling.capsuleBgMap. Each params list therefore has to keep its own
     * order.
     */
    private const val CANVAS = "android.graphics.Canvas"
    /**
     * Used in a single match, as the second entry of NotificationBackgroundViewExtImp.draw. The
     * list CANVAS, DRAWABLE names a two-parameter signature, so a one-argument draw(Canvas) on
     * that class would be a different match from this one.
     */
    private const val DRAWABLE = "android.graphics.drawable.Drawable"
    /**
     * Appears only in text.qsColorNeedLight, ahead of INT in the params of
     * isTextNeedUseLightColorWhenLight. QsColorUtil has a second spec, text.qsColorStatePublish,
     * matched on setQsColorState with INT alone. The two entries for that class therefore differ
     * in both method name and parameter list, and each needs its own effect type.
     */
    private const val CONTEXT = "android.content.Context"
    /**
     * Used as a parameter type in two matches, HeadsUpContainerWindow.isHeadsUpView(View) and
     * CapsuleBackgroundHelper.drawCapsuleBg(View, Canvas). seedling.deviceCardAttach uses the same
     * string, but as its className and written out as a literal rather than through this constant.
     * Changing this value leaves that spec as it is.
     */
    private const val VIEW = "android.view.View"
    /**
     * Written as the JVM spells the primitive type ("int", as int.class.name gives).
     * "java.lang.Integer" names the boxed type, a different parameter type. For
     * TextView.setTextColor this string is the only thing that separates the int overload from
     * setTextColor(ColorStateList). It also fills the parameter lists for setMetaColor,
     * setQsColorState, setBlurType and the second argument of isTextNeedUseLightColorWhenLight.
     */
    private const val INT = "int"

    /**
     * Specs carry a group string, but groups are not contiguous: cc entries sit at the start, in
     * the middle and near the end. The headsup_glass probe group links three specs.
     * headsup.forcePlatformStatic arms it with ttlMs 5000, headsup.bypassIsHeadsUpView consumes it
     * and notif.cardMap clears it, so renaming the string in one place splits the set. Three specs
     * use the suppress channel, but only platform.suppressBlurMaskColor carries a SuppressSpec.
     * Only volume.panelBackdrop sets channel order. It and seedling.deviceCardAttach are the only
     * matches without params. In notif.headerMask, \$ is a Kotlin escape that gives the literal $
     * of a nested class's binary name.
     */
    val DEFAULT_HOOK_SPECS: List<HookSpec> = listOf(
        // ── 自动模糊 ─────────────────────────────────────────────────────
        HookSpec(
            id = "autoBlur.map",
            group = "cc",
            match = MatchSpec(
                className = "com.oplusos.systemui.common.blurability.drawable.AutoBlurDrawable",
                methodName = "draw",
                params = listOf(CANVAS)
            ),
            channel = ChannelSpec(type = "background", hookPoint = "draw"),
            effect = EffectSpec(type = "registerRegionScrim")
        ),
        // ── notif.cardMap：通知卡片背景（family = notif）─────────────────
        HookSpec(
            id = "notif.cardMap",
            group = "notif",
            match = MatchSpec(
                className = "com.oplus.systemui.statusbar.notification.row.NotificationBackgroundViewExtImp",
                methodName = "draw",
                params = listOf(CANVAS, DRAWABLE)
            ),
            channel = ChannelSpec(type = "familyThroat", hookPoint = "draw"),
            effect = EffectSpec(type = "registerNotifCardSuppressMaterial"),
            probe = ProbeSpec(group = "headsup_glass", role = "clear"),
            // 圆角跟随 layerA / layerB / nbv 三个对象槽
            corner = CornerSpec(
                logKey = "corner.notif",
                channels = listOf("layerA", "layerB", "nbv")
            )
        ),
        // ── suppress：PlatformBlurDrawable 材质抑制（family = cc）─────────────
        HookSpec(
            id = "platform.suppressBlurMaskColor",
            group = "cc",
            match = MatchSpec(
                className = "com.oplusos.systemui.common.blurability.platformblur.PlatformBlurDrawable",
                methodName = "draw",
                params = listOf(CANVAS)
            ),
            channel = ChannelSpec(type = "suppress", hookPoint = "draw"),
            effect = EffectSpec(type = "suppressField"),
            // 绘制期间遮罩色置 0，返回后还原
            suppress = SuppressSpec(mode = "field", fields = listOf(FieldSpec(name = "mMaskColor")))
        ),
        // ── render：BaseDrawable.drawBlurShader 玻璃绘制（family = posteffect）──────────────
        HookSpec(
            id = "posteffect.drawBlurShader",
            group = "posteffect",
            match = MatchSpec(
                className = "com.oplus.posteffect.drawable.BaseDrawable",
                methodName = "drawBlurShader",
                params = listOf(CANVAS),
            ),
            channel = ChannelSpec(type = "render", hookPoint = "drawBlurShader"),
            effect = EffectSpec(type = "glassDraw")
        ),
        // ── renderFallback：onDrawContent 兜底 ─────────────────────
        HookSpec(
            id = "posteffect.onDrawContent.blend",
            group = "posteffect",
            match = MatchSpec(
                className = "com.oplus.posteffect.drawable.BlendDrawable",
                methodName = "onDrawContent",
                params = listOf(CANVAS),
            ),
            channel = ChannelSpec(type = "renderFallback", hookPoint = "onDrawContent"),
            effect = EffectSpec(type = "glassFallback")
        ),
        HookSpec(
            id = "posteffect.onDrawContent.base",
            group = "posteffect",
            match = MatchSpec(
                className = "com.oplus.posteffect.drawable.BaseDrawable",
                methodName = "onDrawContent",
                params = listOf(CANVAS),
            ),
            channel = ChannelSpec(type = "renderFallback", hookPoint = "onDrawContent"),
            effect = EffectSpec(type = "glassFallback")
        ),
        // ── cc.tileRegionAndMaskSkip：QS 磁贴区域（family = cc）──
        // 同一方法负责：① 注册 tile 区域；② 跳过原 MixColorTileDrawable 的绘制
        HookSpec(
            id = "cc.tileRegionAndMaskSkip",
            group = "cc",
            match = MatchSpec(
                className = "com.oplus.systemui.qs.base.res.drawable.MixColorTileDrawable",
                methodName = "draw",
                params = listOf(CANVAS)
            ),
            channel = ChannelSpec(type = "background", hookPoint = "draw"),
            effect = EffectSpec(type = "registerRegionSuppressReturn"),
            corner = CornerSpec(logKey = "corner.cc")
        ),
        // ── notif.headerMask：通知头部遮罩抑制（family = notif）──────
        HookSpec(
            id = "notif.headerMask",
            group = "notif",
            match = MatchSpec(
                className = "com.oplus.systemui.statusbar.notification.stack.NotificationChildrenContainerExtImp\$NotificationHeaderMaskColorDrawable",
                methodName = "draw",
                params = listOf(CANVAS)
            ),
            channel = ChannelSpec(type = "suppress", hookPoint = "draw"),
            effect = EffectSpec(type = "suppressReturn")
        ),
        // ── notif.metaColorSuppress：MetaBall setMetaColor 抑制（family = notif）─
        HookSpec(
            id = "notif.metaColorSuppress",
            group = "notif",
            match = MatchSpec(
                className = "com.oplus.posteffect.drawable.MetaBallBlurDrawable",
                methodName = "setMetaColor",
                params = listOf(INT)
            ),
            channel = ChannelSpec(type = "suppress", hookPoint = "setMetaColor"),
            effect = EffectSpec(type = "suppressReturn")
        ),
        // ── headsup.forcePlatformStatic：在 setBlurType 处强制模糊类型 ──
        // 命中后 arm headsup_glass 探针，窗口 5000ms
        HookSpec(
            id = "headsup.forcePlatformStatic",
            group = "headsup",
            match = MatchSpec(
                className = "com.oplusos.systemui.common.blurability.ViewBlurProxy",
                methodName = "setBlurType",
                params = listOf(INT)
            ),
            channel = ChannelSpec(type = "probe", hookPoint = "setBlurType"),
            effect = EffectSpec(type = "forceBlurType"),
            probe = ProbeSpec(group = "headsup_glass", role = "arm", ttlMs = 5000L)
        ),
        // ── headsup.bypassIsHeadsUpView：绕过窗口容器的 heads-up 判定 ────
        HookSpec(
            id = "headsup.bypassIsHeadsUpView",
            group = "headsup",
            match = MatchSpec(
                className = "com.oplus.systemui.notification.headsup.windowframe.HeadsUpContainerWindow",
                methodName = "isHeadsUpView",
                params = listOf(VIEW)
            ),
            channel = ChannelSpec(type = "probe", hookPoint = "isHeadsUpView"),
            effect = EffectSpec(type = "bypassPredicate"),
            probe = ProbeSpec(group = "headsup_glass", role = "consume")
        ),
        // ── text.qsColorNeedLight：QS 文本是否切浅色 ──
        HookSpec(
            id = "text.qsColorNeedLight",
            group = "text",
            match = MatchSpec(
                className = "com.oplus.systemui.qs.base.util.QsColorUtil",
                methodName = "isTextNeedUseLightColorWhenLight",
                params = listOf(CONTEXT, INT)
            ),
            channel = ChannelSpec(type = "text", hookPoint = "isTextNeedUseLightColorWhenLight"),
            effect = EffectSpec(type = "textQsNeedLight")
        ),
        // ── text.qsColorStatePublish：QsColorUtil.setQsColorState 状态发布 ─────
        HookSpec(
            id = "text.qsColorStatePublish",
            group = "text",
            match = MatchSpec(
                className = "com.oplus.systemui.qs.base.util.QsColorUtil",
                methodName = "setQsColorState",
                params = listOf(INT)
            ),
            channel = ChannelSpec(type = "text", hookPoint = "setQsColorState"),
            effect = EffectSpec(type = "textQsStatePublish")
        ),
        // ── text.setTextColorContrast：setTextColor(int) 对比度修正 ──
        HookSpec(
            id = "text.setTextColorContrast",
            group = "text",
            match = MatchSpec(
                className = "android.widget.TextView",
                methodName = "setTextColor",
                params = listOf(INT)
            ),
            channel = ChannelSpec(type = "text", hookPoint = "setTextColor"),
            effect = EffectSpec(type = "textSetTextColorContrast")
        ),
        // ── text.onDrawResample：TextView.onDraw 时按背景重新取对比色 ────
        HookSpec(
            id = "text.onDrawResample",
            group = "text",
            match = MatchSpec(
                className = "android.widget.TextView",
                methodName = "onDraw",
                params = listOf(CANVAS),
            ),
            channel = ChannelSpec(type = "text", hookPoint = "onDraw"),
            effect = EffectSpec(type = "textOnDrawResample")
        ),
        // ── cc.lightStyleStrokeMap：QS 描边区域 ────
        HookSpec(
            id = "cc.lightStyleStrokeMap",
            group = "cc",
            match = MatchSpec(
                className = "com.oplus.systemui.qs.base.widget.LightStyleStrokeDrawable",
                methodName = "draw",
                params = listOf(CANVAS)
            ),
            channel = ChannelSpec(type = "background", hookPoint = "draw"),
            effect = EffectSpec(type = "registerScreenRegion"),
            corner = CornerSpec(logKey = "corner.cc")
        ),
        // ── cc.maskBlurMap：MaskBlurDrawable 区域 ────────────────────
        HookSpec(
            id = "cc.maskBlurMap",
            group = "cc",
            match = MatchSpec(
                className = "com.oplusos.systemui.common.blurability.drawable.MaskBlurDrawable",
                methodName = "draw",
                params = listOf(CANVAS)
            ),
            channel = ChannelSpec(type = "background", hookPoint = "draw"),
            effect = EffectSpec(type = "registerSwipeMenuRegion"),
            corner = CornerSpec(logKey = "corner.cc")
        ),
        // ── 胶囊锚点（Canvas）────────────────────────────────
        HookSpec(
            id = "seedling.capsuleBgMap",
            group = "seedling",
            match = MatchSpec(
                className = "com.oplus.systemui.notification.lockscreen.capsule.CapsuleBackgroundHelper",
                methodName = "drawCapsuleBg",
                params = listOf(VIEW, CANVAS)
            ),
            channel = ChannelSpec(type = "background", hookPoint = "drawCapsuleBg"),
            effect = EffectSpec(type = "registerCapsuleBgRegion"),
            corner = CornerSpec(logKey = "corner.seedling", shapeClamp = "capsule", channels = listOf("layerA"))
        ),
        HookSpec(
            id = "seedling.capsuleEarMap",
            group = "seedling",
            match = MatchSpec(
                className = "com.oplus.systemui.notification.lockscreen.capsule.CapsuleEarView",
                methodName = "onDraw",
                params = listOf(CANVAS)
            ),
            channel = ChannelSpec(type = "background", hookPoint = "onDraw"),
            effect = EffectSpec(type = "registerCapsuleEarRegion"),
            corner = CornerSpec(logKey = "corner.seedling", shapeClamp = "capsule", channels = listOf("layerA"))
        ),
        // ── 媒体播控（Canvas）────────────────────────────────────────
        HookSpec(
            id = "seedling.mediaCarouselMap",
            group = "seedling",
            match = MatchSpec(
                className = "com.oplus.systemui.media.controls.ui.OplusMediaCarouselView",
                methodName = "onDraw",
                params = listOf(CANVAS)
            ),
            channel = ChannelSpec(type = "background", hookPoint = "onDraw"),
            effect = EffectSpec(type = "registerMediaCarouselRegion"),
            corner = CornerSpec(logKey = "corner.seedling", shapeClamp = "capsule", channels = listOf("layerA"))
        ),
        // ── 音量面板背景（expandPanel 之后登记）──────────
        HookSpec(
            id = "volume.panelBackdrop",
            group = "volume",
            match = MatchSpec(
                className = "com.oplus.systemui.volume.view.OplusVolumeDialogView",
                methodName = "expandPanel"
            ),
            channel = ChannelSpec(type = "after", hookPoint = "expandPanel", order = "after"),
            effect = EffectSpec(type = "volumePanelBackdrop"),
            corner = CornerSpec(logKey = "corner.volume")
        ),
        // ── 设备卡片 attach 登记（View.onAttachedToWindow）──────────────────────────────────────
        HookSpec(
            id = "seedling.deviceCardAttach",
            group = "seedling",
            match = MatchSpec(
                className = "android.view.View",
                methodName = "onAttachedToWindow",
            ),
            channel = ChannelSpec(type = "attach", hookPoint = "onAttachedToWindow"),
            effect = EffectSpec(type = "deviceCardAttachRegister"),
            corner = CornerSpec(logKey = "corner.seedling")
        )
    )

    /**
     * class 名 → 默认 hook 名 的圆角索引。
     *
     * 新增 class = 在此追加一行。
     */
    val DEFAULT_CORNER_CLASS_INDEX: Map<String, String> = mapOf(
        "com.oplus.systemui.statusbar.notification.row.NotificationBackgroundViewExtImp" to "notif.cardMap",
        "com.oplus.systemui.notification.lockscreen.capsule.CapsuleBackgroundHelper" to "seedling.capsuleBgMap",
        "com.oplus.systemui.notification.lockscreen.capsule.CapsuleEarView" to "seedling.capsuleEarMap",
        "com.oplus.systemui.media.controls.ui.OplusMediaCarouselView" to "seedling.mediaCarouselMap",
        "com.oplus.systemui.volume.view.OplusVolumeDialogView" to "volume.panelBackdrop",
        "com.oplus.systemui.qs.base.widget.LightStyleStrokeDrawable" to "cc.lightStyleStrokeMap",
        "com.oplusos.systemui.common.blurability.drawable.MaskBlurDrawable" to "cc.maskBlurMap",
        "com.oplus.systemui.qs.base.res.drawable.MixColorTileDrawable" to "cc.tileRegionAndMaskSkip"
    )
}
