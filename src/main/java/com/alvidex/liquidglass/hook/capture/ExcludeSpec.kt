package com.alvidex.liquidglass.hook.capture

import android.view.SurfaceControl

/**
 * 排除层描述。
 *
 *  - [id]：排除层标识。
 *  - [resolve]：延迟取真 SurfaceControl，返回 null 表示当前不可用。
 *  - [dedupe]：收集时是否去重。
 */
data class ExcludeSpec(
    val id: String,
    val resolve: () -> SurfaceControl?,
    val dedupe: Boolean = false,
)
