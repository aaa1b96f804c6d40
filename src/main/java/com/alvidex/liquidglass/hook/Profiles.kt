/*
 * Defines fixed Profile presets, one for each target family and generation. Every preset turns
 * launcherMainHook on. Only LAUNCHER_17PLUS turns launcherAnimHook off and uses the NATIVE_ZUYQA
 * tilt path with fingerprint probing; all other presets use LEGACY_16. SystemUI presets resolve
 * names through the candidate chain and are the only ones that set posteffectArch, while app-glass
 * presets and UNREGISTERED use fixed class names.
 */
package com.alvidex.liquidglass.hook

internal object Profiles {
    /**
     * Unlike LAUNCHER_17PLUS, it keeps the animation hook and resolves names through the legacy
     * name chain.
     */
    val LAUNCHER_PRE17 = Profile(
        name = "launcher-pre17",
        launcherMainHook = true,
        launcherAnimHook = true,
        tiltPath = TiltPath.LEGACY_16,
        classNameResolver = ClassNameResolver.LEGACY_NAME_CHAIN,
        archFamily = ArchFamily.C16,
        captureRev = CaptureRev.LEGACY,
    )

    /**
     * INTERNAL capture goes with ArchFamily.C17 here and in every other C17 preset, while C16
     * presets use LEGACY.
     */
    val LAUNCHER_17PLUS = Profile(
        name = "launcher-17plus",
        launcherMainHook = true,
        launcherAnimHook = false,
        tiltPath = TiltPath.NATIVE_ZUYQA,
        classNameResolver = ClassNameResolver.FINGERPRINT_PROBE,
        archFamily = ArchFamily.C17,
        captureRev = CaptureRev.INTERNAL,
    )

    /**
     * This is the only preset with PRE_AGSL post-effects; its family is OTHER, but it still sets
     * LEGACY capture.
     */
    val SYSTEMUI_15 = Profile(
        name = "systemui-15-pre-agsl",
        launcherMainHook = true,
        launcherAnimHook = true,
        tiltPath = TiltPath.LEGACY_16,
        classNameResolver = ClassNameResolver.CANDIDATE_CHAIN,
        archFamily = ArchFamily.OTHER,
        posteffectArch = PosteffectArch.PRE_AGSL,
        captureRev = CaptureRev.LEGACY,
    )

    val SYSTEMUI_16 = Profile(
        name = "systemui-16-legacy",
        launcherMainHook = true,
        launcherAnimHook = true,
        tiltPath = TiltPath.LEGACY_16,
        classNameResolver = ClassNameResolver.CANDIDATE_CHAIN,
        archFamily = ArchFamily.C16,
        posteffectArch = PosteffectArch.LEGACY,
        captureRev = CaptureRev.LEGACY,
    )

    /**
     * It differs from SYSTEMUI_16 only in its name and in posteffectArch, which is MODERN instead
     * of LEGACY.
     */
    val SYSTEMUI_16_MODERN = Profile(
        name = "systemui-16-modern",
        launcherMainHook = true,
        launcherAnimHook = true,
        tiltPath = TiltPath.LEGACY_16,
        classNameResolver = ClassNameResolver.CANDIDATE_CHAIN,
        archFamily = ArchFamily.C16,
        posteffectArch = PosteffectArch.MODERN,
        captureRev = CaptureRev.LEGACY,
    )

    /**
     * It shares MODERN post-effects with SYSTEMUI_16_MODERN but moves to the C17 family and
     * INTERNAL capture.
     */
    val SYSTEMUI_17 = Profile(
        name = "systemui-17",
        launcherMainHook = true,
        launcherAnimHook = true,
        tiltPath = TiltPath.LEGACY_16,
        classNameResolver = ClassNameResolver.CANDIDATE_CHAIN,
        archFamily = ArchFamily.C17,
        posteffectArch = PosteffectArch.MODERN,
        captureRev = CaptureRev.INTERNAL,
    )

    val APPGLASS_16 = Profile(
        name = "appglass-16",
        launcherMainHook = true,
        launcherAnimHook = true,
        tiltPath = TiltPath.LEGACY_16,
        classNameResolver = ClassNameResolver.FIXED_CLASS_NAMES,
        archFamily = ArchFamily.C16,
        captureRev = CaptureRev.LEGACY,
    )

    val APPGLASS_17 = Profile(
        name = "appglass-17",
        launcherMainHook = true,
        launcherAnimHook = true,
        tiltPath = TiltPath.LEGACY_16,
        classNameResolver = ClassNameResolver.FIXED_CLASS_NAMES,
        archFamily = ArchFamily.C17,
        captureRev = CaptureRev.INTERNAL,
    )

    /**
     * APPGLASS_11, APPGLASS_DEFAULT and UNREGISTERED differ only in name, and all three leave
     * posteffectArch and captureRev at UNKNOWN.
     */
    val APPGLASS_11 = Profile(
        name = "appglass-11",
        launcherMainHook = true,
        launcherAnimHook = true,
        tiltPath = TiltPath.LEGACY_16,
        classNameResolver = ClassNameResolver.FIXED_CLASS_NAMES,
        archFamily = ArchFamily.OTHER,
    )

    val APPGLASS_DEFAULT = Profile(
        name = "appglass-default",
        launcherMainHook = true,
        launcherAnimHook = true,
        tiltPath = TiltPath.LEGACY_16,
        classNameResolver = ClassNameResolver.FIXED_CLASS_NAMES,
        archFamily = ArchFamily.OTHER,
    )

    /**
     * Its settings match APPGLASS_DEFAULT field for field, so comparing Profile values tells the
     * two apart only through name.
     */
    val UNREGISTERED = Profile(
        name = "unregistered",
        launcherMainHook = true,
        launcherAnimHook = true,
        tiltPath = TiltPath.LEGACY_16,
        classNameResolver = ClassNameResolver.FIXED_CLASS_NAMES,
        archFamily = ArchFamily.OTHER,
    )
}
