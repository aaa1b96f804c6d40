/*
 * Holds one target's hook switches and resolution strategies; posteffectArch and captureRev fall
 * back to UNKNOWN when a preset omits them.
 */
package com.alvidex.liquidglass.hook

data class Profile(
    val name: String,
    val launcherMainHook: Boolean,
    val launcherAnimHook: Boolean,
    val tiltPath: TiltPath,
    val classNameResolver: ClassNameResolver,
    val archFamily: ArchFamily,
    val posteffectArch: PosteffectArch = PosteffectArch.UNKNOWN,
    val captureRev: CaptureRev = CaptureRev.UNKNOWN,
)
