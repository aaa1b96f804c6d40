package com.alvidex.liquidglass.engine

/** When a changed effect param takes visual effect. */
enum class EffectTiming {
    /** Applied immediately. */
    NOW,

    /** Applied the next time doze activates. */
    NEXT_DOZE,

    /** Requires SystemUI to restart. */
    RESTART_SYSUI,
}
