package com.alvidex.liquidglass.ui.aod

/** AOD → 锁屏的过渡：MASK 圆形遮罩揭晓，SCENE 连续场景。 */
enum class AodTransition { MASK, SCENE }
