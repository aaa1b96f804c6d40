@file:JvmName("BallProtocolKt")

package com.alvidex.liquidglass.debug

/**
 * Intent actions match by exact string, so changing any value here breaks a receiver still
 * filtering on the old one.
 */
const val ACTION_SCAN_REQUEST = "com.alvidex.liquidglass.BALL_SCAN_REQUEST"
const val ACTION_FREEZE_REQUEST = "com.alvidex.liquidglass.BALL_FREEZE_REQUEST"

const val ACTION_TOOL_TREE_REQUEST = "com.alvidex.liquidglass.BALL_TOOL_TREE_REQUEST"
const val ACTION_TOOL_LIST_REQUEST = "com.alvidex.liquidglass.BALL_TOOL_LIST_REQUEST"
const val ACTION_TOOL_CAPTURE_REQUEST = "com.alvidex.liquidglass.BALL_TOOL_CAPTURE_REQUEST"
/**
 * The freeze result is declared among the requests, but it is a result action like the ones below.
 */
const val ACTION_FREEZE_RESULT = "com.alvidex.liquidglass.BALL_FREEZE_RESULT"

const val ACTION_SCAN_RESULT = "com.alvidex.liquidglass.BALL_SCAN_RESULT"

const val ACTION_TOOL_TREE_RESULT = "com.alvidex.liquidglass.BALL_TOOL_TREE_RESULT"

const val ACTION_TOOL_CAPTURE_RESULT = "com.alvidex.liquidglass.BALL_TOOL_CAPTURE_RESULT"

const val ACTION_TOOL_LIST_RESULT = "com.alvidex.liquidglass.BALL_TOOL_LIST_RESULT"
