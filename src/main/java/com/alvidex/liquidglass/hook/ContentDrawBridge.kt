package com.alvidex.liquidglass.hook

/**
 * 内容绘制分流：在自绘与系统原始绘制之间做选择，均以纯函数形式提供。
 */
object ContentDrawBridge {

    /** 背景 scrim 或自绘已就位时走自绘；两者按顺序短路求值。 */
    fun shouldRenderOwned(isBackgroundScrim: () -> Boolean, ownedReady: () -> Boolean): Boolean =
        isBackgroundScrim() || ownedReady()

    /**
     * 单帧派发：
     *  - `ownedDraw()` 返回 true ⇒ 自绘已接管，不调 `original`，返回 null。
     *  - 返回 false 或抛异常 ⇒ 调 `original` 并返回其结果。
     *
     * `ownedDraw` 抛出的异常会交给 [onOwnedFailure]；[onOwnedFailure] 自身抛出的异常被忽略。
     */
    fun dispatch(
        ownedDraw: () -> Boolean,
        original: () -> Any?,
        onOwnedFailure: (Throwable) -> Unit,
    ): Any? {
        // A throwing ownedDraw counts as unhandled, so original() still draws this frame.
        val handled = runCatching { ownedDraw() }.onFailure { runCatching { onOwnedFailure(it) } }.getOrDefault(false)
        // A handled frame returns null, the same as an original() that itself returned null.
        return if (handled) null else original()
    }
}
