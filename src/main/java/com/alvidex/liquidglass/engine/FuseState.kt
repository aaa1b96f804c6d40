package com.alvidex.liquidglass.engine

/** Circuit-breaker state. */
enum class FuseState {
    /** Effect domain is healthy. */
    CLOSED,

    /** Effect domain has tripped. */
    TRIPPED,
}
