/*
 * Enumerates four match categories as plain constants with no data or behaviour.
 */
package com.alvidex.liquidglass.hook

/** 命中类别。 */
enum class MatchKind {
    Exact,

    Nearest,

    Segment,

    VerUnknown,
}
