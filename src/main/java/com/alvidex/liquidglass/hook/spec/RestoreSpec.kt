package com.alvidex.liquidglass.hook.spec

/**
 * ♻️ [RestoreSpec] — Spec 声明: 撤销时机.
 *
 *   - [onDisable]: 模块禁用时撤销
 *   - [onHotReload]: Spec 热更新时撤销
 *   - [onGlassOff]: 该元素被关闭时撤销
 *   - [onPowerSave]: 省电开启时撤销
 *   - [actions]: 额外撤销动作的描述
 *
 * 默认 4 个时点均撤.
 */
data class RestoreSpec(
    val onDisable: Boolean = true,
    val onPowerSave: Boolean = true,
    val onGlassOff: Boolean = true,
    val onHotReload: Boolean = true,
    val actions: List<String> = emptyList()
)
