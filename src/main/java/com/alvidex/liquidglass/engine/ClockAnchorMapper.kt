package com.alvidex.liquidglass.engine

/**
 * 目标时钟 widget rect → 归一化锚点的**纯函数**映射器。
 *
 * 锚点只由传入的目标时钟 rect 派生，按屏幕宽高归一到 0..1；本映射不依赖主题。
 *
 * scale 语义：`scale = rect.height / 锁屏基准时钟高(px)`，夹在 [SCALE_MIN]..[SCALE_MAX]；
 * 基准高未知（<=0）时为 1.0。
 */
object ClockAnchorMapper {
    /** 时钟 widget 所属包名。 */
    const val CLOCK_PKG = "com.coloros.alarmclock"

    /** 已知时钟 provider 组件。 */
    private val EXACT_COMPONENTS =
        setOf(
            "$CLOCK_PKG/com.coloros.widget.smallweather.OppoWeatherSingle",
            "$CLOCK_PKG/com.coloros.widget.smallweather.OppoWeatherVertical",
        )

    /** 匹配强度：**未命中** / **已知组件** / **同包名**。 */
    enum class Match {
        /** 未命中时钟候选。 */
        NONE,

        /** 已知时钟组件 ComponentName。 */
        EXACT,

        /** 同包名（类名未知或不在已知组件中时兜底）。 */
        PACKAGE,
    }

    /** 按 (包名, 类名) 判定是否时钟候选 + 匹配强度。类名可 null（同包下兜底命中）。 */
    fun match(
        pkg: String?,
        cls: String?,
    ): Match {
        // A null package never matches.
        if (pkg != CLOCK_PKG) return Match.NONE
        if (cls == null) return Match.PACKAGE
        // Keys are "package/class", so cls must be the fully qualified class name.
        return if (EXACT_COMPONENTS.contains("$pkg/$cls")) Match.EXACT else Match.PACKAGE
    }

    /**
     * 由目标时钟 rect 构造锚点，等同 [fromTargetRect]。
     *
     * 若 rect 无效（0 尺寸 / 越界 / 中心不在屏内）返 null，不写越界值污染锚点。
     *
     * @param rect 目标时钟 px rect。
     * @param screenW 当前屏像素宽。
     * @param screenH 当前屏像素高。
     * @param lockClockHeightPx 锁屏基准时钟高（px）；>0 时 scale = rect.height / 此值（<=0 → scale=1）。
     */
    fun fromWidgetRect(
        rect: WidgetRectPx,
        screenW: Int,
        screenH: Int,
        lockClockHeightPx: Float,
    ): ClockAnchor? = fromTargetRect(rect, screenW, screenH, lockClockHeightPx)

    fun fromTargetRect(
        rect: WidgetRectPx,
        screenW: Int,
        screenH: Int,
        lockClockHeightPx: Float,
    ): ClockAnchor? {
        // The rect may run past screen edges as long as it overlaps the screen and its center lies
        // strictly inside. A center exactly on an edge is rejected.
        val valid =
            screenW > 0 && screenH > 0 &&
                rect.width > 0 && rect.height > 0 &&
                rect.right > 0 && rect.bottom > 0 &&
                rect.left < screenW && rect.top < screenH &&
                rect.centerX > 0f && rect.centerX < screenW.toFloat() &&
                rect.centerY > 0f && rect.centerY < screenH.toFloat()
        if (!valid) return null
        // Example: height 120 against base 240 gives 0.5. Height 2 gives about 0.008, clamped up
        // to 0.05. A NaN base fails the > 0 test and yields 1.
        val scale =
            if (lockClockHeightPx > 0f) {
                (rect.height.toFloat() / lockClockHeightPx).coerceIn(SCALE_MIN, SCALE_MAX)
            } else {
                1f // 未知时钟高 → 不猜缩放，保持 1。
            }
        // Validation keeps both centers strictly inside 0..1. Example: centerX 540 on a 1080 wide
        // screen gives 0.5.
        return ClockAnchor(
            centerX = rect.centerX / screenW.toFloat(), // 按屏宽归一。
            centerY = rect.centerY / screenH.toFloat(), // 按屏高归一。
            scale = scale,
            alpha = 1f,
            rotationDeg = 0f,
        )
    }

    /**
     * 锚点优先级：widget 锚点优先；未命中时用状态栏锚点；都没有时返回 alpha=0 的不可见锚点。
     */
    fun pickHomeAnchor(
        widget: ClockAnchor?,
        statusBar: ClockAnchor?,
    ): ClockAnchor = widget ?: statusBar ?: ClockAnchor(alpha = 0f)

    /**
     * Clamp range for scale, so extreme rect heights cannot shrink or blow up the clock.
     */
    const val SCALE_MIN = 0.05f
    const val SCALE_MAX = 3.0f
}
