package com.alvidex.liquidglass.config

/**
 * 一条玻璃元素的"锚点 + 行为"配置。
 */
data class GlassElementEntry(
    /** 用户给的元素名 */
    val label: String,
    /** 节点类名(锚点) */
    val anchorClassName: String,
    /** 节点 id 名,null = 节点无 id */
    val anchorViewId: String?,
    /** id 包名 */
    val anchorIdPackage: String?,
    /** 父链类名列表 */
    val anchorParentChain: List<String>,
    /** 宽度范围 px */
    val anchorSizeMinW: Int,
    val anchorSizeMaxW: Int,
    /** 高度范围 px */
    val anchorSizeMinH: Int,
    val anchorSizeMaxH: Int,
    /** 挂载通道:BACKGROUND / DRAW_HOOK / THROAT */
    val mountType: String,
    /** 内容抑制策略:NONE / THROAT / FULL */
    val suppressMode: String,
    /** throat 切入点的类名与方法名 */
    val throatClass: String?,
    val throatMethod: String?,
    /** throat 方法签名 */
    val throatSignature: String?,
    /** 预设 key */
    val presetKey: String,
    /** 数值级逐字段微调 */
    val overrides: Map<String, Float>,
    /** 开关 */
    val enabled: Boolean
) {
    /** 复合键:类名#viewId */
    val anchorKey: String get() = "$anchorClassName#${anchorViewId ?: ""}"

    /**
     * mountType and suppressMode hold plain strings, so these constants are the expected
     * spellings; the constructor checks nothing.
     */
    companion object {
        const val MOUNT_BACKGROUND = "BACKGROUND"
        const val MOUNT_DRAW_HOOK = "DRAW_HOOK"
        const val MOUNT_THROAT = "THROAT"
        const val SUPPRESS_NONE = "NONE"
        /**
         * Same text as MOUNT_THROAT, so "THROAT" means mounting or suppression only by which field
         * holds it.
         */
        const val SUPPRESS_THROAT = "THROAT"
        const val SUPPRESS_FULL = "FULL"
    }
}
