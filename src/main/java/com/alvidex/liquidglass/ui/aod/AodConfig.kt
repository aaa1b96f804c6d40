package com.alvidex.liquidglass.ui.aod

/** 一份已保存的 AOD 配置；[styleId] 指向 [AodStyleCatalog] 的样式，未知或 null 时回退。 */
data class AodConfig(
    val id: String,
    val name: String,
    val styleId: String?,
)
