package com.alvidex.liquidglass.debug

/**
 * Target process list: (packageName, displayLabel).
 */
object BallProtocol {
    val TARGETS: List<Pair<String, String>> = listOf(
        "com.coloros.assistantscreen" to "负一屏",
        "com.heytap.quicksearchbox" to "搜索",
        "com.coloros.gallery3d" to "相册",
        "com.coloros.calculator" to "计算器",
        "com.coloros.smartsidebar" to "侧边栏",
    )
    /**
     * Set of package names from TARGETS only, with display labels dropped, for quick membership
     * checks.
     */
    val TARGET_PKG_SET: Set<String> = TARGETS.map { it.first }.toHashSet()
}
