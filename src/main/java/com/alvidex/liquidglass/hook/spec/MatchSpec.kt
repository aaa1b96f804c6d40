package com.alvidex.liquidglass.hook.spec

/**
 * Match describes how to locate a hook target via reflection (primarily for
 * framework-method hooks). Fields are left empty/null when not applicable.
 */
data class MatchSpec(
    // --- method-based match (framework hooks) ---
    val className: String? = null,

    // --- widget-based match (View hooks) ---
    val classNameContains: List<String> = emptyList(),
    val classNameSuffix: List<String> = emptyList(),
    val superClassContains: List<String> = emptyList(),

    val methodName: String? = null,
    /** Alternative list of method names. */
    val methodNames: List<String> = emptyList(),
    /** Parameter types as primitive or fully qualified names: "float", "android.graphics.Bitmap", ... */
    val params: List<String> = emptyList(),
    val returnType: String? = null,

    val classLoader: String = "host",
    val declared: Boolean = false,
    val accessible: Boolean = false,

    // --- filters (View hooks) ---
    val viewIdResName: String? = null,
    val viewClassSuffix: String? = null,
    /** Target root view class must contain one of these substrings. */
    val rootViewClassContains: List<String> = emptyList(),
    /** WindowManager.LayoutParams.type must equal this value. */
    val windowType: Int? = null,
    val parentChainContains: List<String> = emptyList(),
    val drawableClassContains: List<String> = emptyList(),
    val hostViewNameContains: List<String> = emptyList(),

    // --- optional tag ---
    val sourceTag: String? = null,
)
