package com.alvidex.liquidglass.hook

/** 触发当前进程快照 dump 的 intent action。 */
const val ACTION_DUMP_SNAPSHOT = "com.alvidex.liquidglass.DUMP_SNAPSHOT"
