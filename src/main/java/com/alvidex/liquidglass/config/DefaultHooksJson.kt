package com.alvidex.liquidglass.config

import com.alvidex.liquidglass.hook.spec.ChannelSpec
import com.alvidex.liquidglass.hook.spec.CornerSpec
import com.alvidex.liquidglass.hook.spec.EffectSpec
import com.alvidex.liquidglass.hook.spec.HookSpec
import com.alvidex.liquidglass.hook.spec.MatchSpec
import com.alvidex.liquidglass.hook.spec.ProbeSpec

/**
 * [HookSpec] 默认配置。
 */
object DefaultHooksJson {

    /**
     * These strings are copied into parameterTypes, so each must be the exact fully qualified
     * class name. A typo here changes every spec that uses the constant at once. CANVAS sits in
     * most draw, onDraw, onDrawContent and drawBlurShader lists and is the second parameter of
     * drawCapsuleBg.
     */
    private const val CANVAS = "android.graphics.Canvas"
    /**
     * Used only by notif.cardMap, whose draw method takes (Canvas, Drawable) in that order.
     * Swapping the order in its list describes a different signature.
     */
    private const val DRAWABLE = "android.graphics.drawable.Drawable"
    /**
     * Used only by text.qsColorNeedLight, paired with INT as (Context, int).
     */
    private const val CONTEXT = "android.content.Context"
    /**
     * The first parameter of drawCapsuleBg and the only parameter of isHeadsUpView. It is the same
     * class name that seedling.deviceCardAttach uses as its target clazz, but that spec spells the
     * name out instead of using this constant.
     */
    private const val VIEW = "android.view.View"
    /**
     * Written as the JVM spells the primitive type ("int", as int.class.name gives).
     * "java.lang.Integer" names the boxed type, a different parameter type. For
     * TextView.setTextColor this string is the only thing that separates the int overload from
     * setTextColor(ColorStateList). It also fills the parameter lists for setMetaColor,
     * setQsColorState and the second argument of isTextNeedUseLightColorWhenLight.
     */
    private const val INT = "int"

    val DEFAULT_HOOK_SPECS: List<HookSpec> = listOf(
        // ── 自动模糊 ─────────────────────────────────────────────────────
        HookSpec(
            name = "autoBlur.map",
            module = "cc",
            target = MatchSpec(
                clazz = "com.oplusos.systemui.common.blurability.drawable.AutoBlurDrawable",
                methodName = "draw",
                parameterTypes = listOf(CANVAS)
            ),
            channel = ChannelSpec(kind = "background", methodName = "draw"),
            effect = EffectSpec(action = "registerRegionScrim")
        ),
        // ── notif.cardMap：通知卡片背景（family = notif）─────────────────
        HookSpec(
            name = "notif.cardMap",
            module = "notif",
            target = MatchSpec(
                clazz = "com.oplus.systemui.statusbar.notification.row.NotificationBackgroundViewExtImp",
                methodName = "draw",
                parameterTypes = listOf(CANVAS, DRAWABLE)
            ),
            channel = ChannelSpec(kind = "familyThroat", methodName = "draw"),
            effect = EffectSpec(action = "registerNotifCardSuppressMaterial"),
            probe = ProbeSpec(targetKey = "headsup_glass", kind = "clear"),
            // 圆角跟随 layerA / layerB / nbv 三个对象槽
            corner = CornerSpec(
                group = "corner.notif",
                objectSlots = listOf("layerA", "layerB", "nbv")
            )
        ),
        // ── suppress：PlatformBlurDrawable 材质抑制（family = cc）─────────────
        HookSpec(
            name = "platform.suppressBlurMaskColor",
            module = "cc",
            target = MatchSpec(
                clazz = "com.oplusos.systemui.common.blurability.platformblur.PlatformBlurDrawable",
                methodName = "draw",
                parameterTypes = listOf(CANVAS)
            ),
            channel = ChannelSpec(kind = "suppress", methodName = "draw"),
            effect = EffectSpec(action = "suppressField")
        ),
        // ── render：BaseDrawable.drawBlurShader 玻璃绘制（family = posteffect）──────────────
        HookSpec(
            name = "posteffect.drawBlurShader",
            module = "posteffect",
            target = MatchSpec(
                clazz = "com.oplus.posteffect.drawable.BaseDrawable",
                methodName = "drawBlurShader",
                parameterTypes = listOf(CANVAS),
                hideAdapted = true
            ),
            channel = ChannelSpec(kind = "render", methodName = "drawBlurShader"),
            effect = EffectSpec(action = "glassDraw")
        ),
        // ── renderFallback：onDrawContent 兜底 ─────────────────────
        HookSpec(
            name = "posteffect.onDrawContent.blend",
            module = "posteffect",
            target = MatchSpec(
                clazz = "com.oplus.posteffect.drawable.BlendDrawable",
                methodName = "onDrawContent",
                parameterTypes = listOf(CANVAS),
                hideAdapted = true
            ),
            channel = ChannelSpec(kind = "renderFallback", methodName = "onDrawContent"),
            effect = EffectSpec(action = "glassFallback")
        ),
        HookSpec(
            name = "posteffect.onDrawContent.base",
            module = "posteffect",
            target = MatchSpec(
                clazz = "com.oplus.posteffect.drawable.BaseDrawable",
                methodName = "onDrawContent",
                parameterTypes = listOf(CANVAS),
                hideAdapted = true
            ),
            channel = ChannelSpec(kind = "renderFallback", methodName = "onDrawContent"),
            effect = EffectSpec(action = "glassFallback")
        ),
        // ── cc.tileRegionAndMaskSkip：QS 磁贴区域（family = cc）──
        // 同一方法负责：① 注册 tile 区域；② 跳过原 MixColorTileDrawable 的绘制
        HookSpec(
            name = "cc.tileRegionAndMaskSkip",
            module = "cc",
            target = MatchSpec(
                clazz = "com.oplus.systemui.qs.base.res.drawable.MixColorTileDrawable",
                methodName = "draw",
                parameterTypes = listOf(CANVAS)
            ),
            channel = ChannelSpec(kind = "background", methodName = "draw"),
            effect = EffectSpec(action = "registerRegionSuppressReturn"),
            corner = CornerSpec(group = "corner.cc")
        ),
        // ── notif.headerMask：通知头部遮罩抑制（family = notif）──────
        HookSpec(
            name = "notif.headerMask",
            module = "notif",
            target = MatchSpec(
                clazz = "com.oplus.systemui.statusbar.notification.stack.NotificationChildrenContainerExtImp\$NotificationHeaderMaskColorDrawable",
                methodName = "draw",
                parameterTypes = listOf(CANVAS)
            ),
            channel = ChannelSpec(kind = "suppress", methodName = "draw"),
            effect = EffectSpec(action = "suppressReturn")
        ),
        // ── notif.metaColorSuppress：MetaBall setMetaColor 抑制（family = notif）─
        HookSpec(
            name = "notif.metaColorSuppress",
            module = "notif",
            target = MatchSpec(
                clazz = "com.oplus.posteffect.drawable.MetaBallBlurDrawable",
                methodName = "setMetaColor",
                parameterTypes = listOf(INT)
            ),
            channel = ChannelSpec(kind = "suppress", methodName = "setMetaColor"),
            effect = EffectSpec(action = "suppressReturn")
        ),
        // ── headsup.forcePlatformStatic：在 setBlurType 处强制模糊类型 ──
        // 命中后 arm headsup_glass 探针，窗口 5000ms
        HookSpec(
            name = "headsup.forcePlatformStatic",
            module = "headsup",
            target = MatchSpec(
                clazz = "com.oplusos.systemui.common.blurability.ViewBlurProxy",
                methodName = "setBlurType"
            ),
            channel = ChannelSpec(kind = "probe", methodName = "setBlurType"),
            effect = EffectSpec(action = "forceBlurType"),
            probe = ProbeSpec(targetKey = "headsup_glass", kind = "arm", windowMs = 5000L)
        ),
        // ── headsup.bypassIsHeadsUpView：绕过窗口容器的 heads-up 判定 ────
        HookSpec(
            name = "headsup.bypassIsHeadsUpView",
            module = "headsup",
            target = MatchSpec(
                clazz = "com.oplus.systemui.notification.headsup.windowframe.HeadsUpContainerWindow",
                methodName = "isHeadsUpView",
                parameterTypes = listOf(VIEW)
            ),
            channel = ChannelSpec(kind = "probe", methodName = "isHeadsUpView"),
            effect = EffectSpec(action = "bypassPredicate"),
            probe = ProbeSpec(targetKey = "headsup_glass", kind = "consume")
        ),
        // ── text.qsColorNeedLight：QS 文本是否切浅色 ──
        HookSpec(
            name = "text.qsColorNeedLight",
            module = "text",
            target = MatchSpec(
                clazz = "com.oplus.systemui.qs.base.util.QsColorUtil",
                methodName = "isTextNeedUseLightColorWhenLight",
                parameterTypes = listOf(CONTEXT, INT)
            ),
            channel = ChannelSpec(kind = "text", methodName = "isTextNeedUseLightColorWhenLight"),
            effect = EffectSpec(action = "textQsNeedLight")
        ),
        // ── text.qsColorStatePublish：QsColorUtil.setQsColorState 状态发布 ─────
        HookSpec(
            name = "text.qsColorStatePublish",
            module = "text",
            target = MatchSpec(
                clazz = "com.oplus.systemui.qs.base.util.QsColorUtil",
                methodName = "setQsColorState",
                parameterTypes = listOf(INT)
            ),
            channel = ChannelSpec(kind = "text", methodName = "setQsColorState"),
            effect = EffectSpec(action = "textQsStatePublish")
        ),
        // ── text.setTextColorContrast：setTextColor(int) 对比度修正 ──
        HookSpec(
            name = "text.setTextColorContrast",
            module = "text",
            target = MatchSpec(
                clazz = "android.widget.TextView",
                methodName = "setTextColor",
                parameterTypes = listOf(INT)
            ),
            channel = ChannelSpec(kind = "text", methodName = "setTextColor"),
            effect = EffectSpec(action = "textSetTextColorContrast")
        ),
        // ── text.onDrawResample：TextView.onDraw 时按背景重新取对比色 ────
        HookSpec(
            name = "text.onDrawResample",
            module = "text",
            target = MatchSpec(
                clazz = "android.widget.TextView",
                methodName = "onDraw",
                parameterTypes = listOf(CANVAS),
                shadowOnly = true,
                hideAdapted = true
            ),
            channel = ChannelSpec(kind = "text", methodName = "onDraw"),
            effect = EffectSpec(action = "textOnDrawResample")
        ),
        // ── cc.lightStyleStrokeMap：QS 描边区域 ────
        HookSpec(
            name = "cc.lightStyleStrokeMap",
            module = "cc",
            target = MatchSpec(
                clazz = "com.oplus.systemui.qs.base.widget.LightStyleStrokeDrawable",
                methodName = "draw",
                parameterTypes = listOf(CANVAS)
            ),
            channel = ChannelSpec(kind = "background", methodName = "draw"),
            effect = EffectSpec(action = "registerScreenRegion"),
            corner = CornerSpec(group = "corner.cc")
        ),
        // ── cc.maskBlurMap：MaskBlurDrawable 区域 ────────────────────
        HookSpec(
            name = "cc.maskBlurMap",
            module = "cc",
            target = MatchSpec(
                clazz = "com.oplusos.systemui.common.blurability.drawable.MaskBlurDrawable",
                methodName = "draw",
                parameterTypes = listOf(CANVAS)
            ),
            channel = ChannelSpec(kind = "background", methodName = "draw"),
            effect = EffectSpec(action = "registerSwipeMenuRegion"),
            corner = CornerSpec(group = "corner.cc")
        ),
        // ── 胶囊锚点（Canvas）────────────────────────────────
        HookSpec(
            name = "seedling.capsuleBgMap",
            module = "seedling",
            target = MatchSpec(
                clazz = "com.oplus.systemui.notification.lockscreen.capsule.CapsuleBackgroundHelper",
                methodName = "drawCapsuleBg",
                parameterTypes = listOf(VIEW, CANVAS)
            ),
            channel = ChannelSpec(kind = "background", methodName = "drawCapsuleBg"),
            effect = EffectSpec(action = "registerCapsuleBgRegion"),
            corner = CornerSpec(group = "corner.seedling", shape = "capsule", objectSlots = listOf("layerA"))
        ),
        HookSpec(
            name = "seedling.capsuleEarMap",
            module = "seedling",
            target = MatchSpec(
                clazz = "com.oplus.systemui.notification.lockscreen.capsule.CapsuleEarView",
                methodName = "onDraw",
                parameterTypes = listOf(CANVAS)
            ),
            channel = ChannelSpec(kind = "background", methodName = "onDraw"),
            effect = EffectSpec(action = "registerCapsuleEarRegion"),
            corner = CornerSpec(group = "corner.seedling", shape = "capsule", objectSlots = listOf("layerA"))
        ),
        // ── 媒体播控（Canvas）────────────────────────────────────────
        HookSpec(
            name = "seedling.mediaCarouselMap",
            module = "seedling",
            target = MatchSpec(
                clazz = "com.oplus.systemui.media.controls.ui.OplusMediaCarouselView",
                methodName = "onDraw",
                parameterTypes = listOf(CANVAS)
            ),
            channel = ChannelSpec(kind = "background", methodName = "onDraw"),
            effect = EffectSpec(action = "registerMediaCarouselRegion"),
            corner = CornerSpec(group = "corner.seedling", shape = "capsule", objectSlots = listOf("layerA"))
        ),
        // ── 音量面板背景（expandPanel 之后登记）──────────
        HookSpec(
            name = "volume.panelBackdrop",
            module = "volume",
            target = MatchSpec(
                clazz = "com.oplus.systemui.volume.view.OplusVolumeDialogView",
                methodName = "expandPanel"
            ),
            channel = ChannelSpec(kind = "after", methodName = "expandPanel", phase = "after"),
            effect = EffectSpec(action = "volumePanelBackdrop"),
            corner = CornerSpec(group = "corner.volume")
        ),
        // ── 设备卡片 attach 登记（View.onAttachedToWindow）──────────────────────────────────────
        HookSpec(
            name = "seedling.deviceCardAttach",
            module = "seedling",
            target = MatchSpec(
                clazz = "android.view.View",
                methodName = "onAttachedToWindow",
                shadowOnly = true,
                hideAdapted = true
            ),
            channel = ChannelSpec(kind = "attach", methodName = "onAttachedToWindow"),
            effect = EffectSpec(action = "deviceCardAttachRegister"),
            corner = CornerSpec(group = "corner.seedling")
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
