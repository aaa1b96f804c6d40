package com.alvidex.liquidglass.hook

/**
 * 一次决策的结果（纯数据）。
 * @param match 命中类型
 * @param profile 选中的策略轮廓
 * @param patch 要回写的键值
 */
data class StatusBarDecision(
    val match: MatchKind,
    val profile: StatusBarProfile,
    val patch: Map<String, Any>,
)
