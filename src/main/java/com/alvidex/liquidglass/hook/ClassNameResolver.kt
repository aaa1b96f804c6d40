/*
 * Four named class-name lookup strategies, with no behavior of their own.
 */
package com.alvidex.liquidglass.hook

/** 类名定位策略。 */
enum class ClassNameResolver {
    LEGACY_NAME_CHAIN,
    FINGERPRINT_PROBE,
    CANDIDATE_CHAIN,
    FIXED_CLASS_NAMES,
}
