/*
 * Holds the fixed set of target packages with their display labels, plus string constants that
 * pair each request action with a result action.
 */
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
     * Derived from TARGETS, so package-name lookups stay in step with the list; a duplicated
     * package name would collapse to one entry here.
     */
    val TARGET_PKG_SET: Set<String> = TARGETS.map { it.first }.toHashSet()
}

/**
 * Each request action has a result action with the same stem, e.g. BALL_SCAN_REQUEST and
 * BALL_SCAN_RESULT.
 */
const val ACTION_SCAN_REQUEST = "com.alvidex.liquidglass.BALL_SCAN_REQUEST"
const val ACTION_FREEZE_REQUEST = "com.alvidex.liquidglass.BALL_FREEZE_REQUEST"

const val ACTION_TOOL_TREE_REQUEST = "com.alvidex.liquidglass.BALL_TOOL_TREE_REQUEST"
const val ACTION_TOOL_LIST_REQUEST = "com.alvidex.liquidglass.BALL_TOOL_LIST_REQUEST"
const val ACTION_TOOL_CAPTURE_REQUEST = "com.alvidex.liquidglass.BALL_TOOL_CAPTURE_REQUEST"
const val ACTION_FREEZE_RESULT = "com.alvidex.liquidglass.BALL_FREEZE_RESULT"

const val ACTION_SCAN_RESULT = "com.alvidex.liquidglass.BALL_SCAN_RESULT"

const val ACTION_TOOL_TREE_RESULT = "com.alvidex.liquidglass.BALL_TOOL_TREE_RESULT"

const val ACTION_TOOL_CAPTURE_RESULT = "com.alvidex.liquidglass.BALL_TOOL_CAPTURE_RESULT"

const val ACTION_TOOL_LIST_RESULT = "com.alvidex.liquidglass.BALL_TOOL_LIST_RESULT"
