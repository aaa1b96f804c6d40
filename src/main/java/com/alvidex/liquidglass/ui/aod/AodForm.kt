package com.alvidex.liquidglass.ui.aod

/** AOD 形态：FULL 铺满整屏，PARTIAL 只亮局部（时钟与边框）。 */
enum class AodForm { FULL, PARTIAL }
