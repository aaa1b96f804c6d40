/*
 * Holds the string keys for platform-layer copy: four degrade reason codes and two fuse messages,
 * all gathered into one list.
 */
package com.alvidex.liquidglass.engine

/** Platform-layer copy keys. */
public object PlatformTextKeys {
    // Degrade reason codes.
    public const val DEGRADE_LAYER_UNSUPPORTED: String = "platform_degrade_layer_unsupported"
    public const val DEGRADE_VERSION_MISMATCH: String = "platform_degrade_version_mismatch"
    public const val DEGRADE_PROBE_FAILED: String = "platform_degrade_probe_failed"
    public const val DEGRADE_NOT_REGISTERED: String = "platform_degrade_not_registered"

    public const val FUSE_TRIPPED: String = "platform_fuse_tripped"
    public const val FUSE_RESTORED: String = "platform_fuse_restored"

    /**
     * Any key added above must also be added here, or consumers that walk this list will miss it.
     */
    public val all: List<String> = listOf(
        DEGRADE_LAYER_UNSUPPORTED, DEGRADE_VERSION_MISMATCH, DEGRADE_PROBE_FAILED,
        DEGRADE_NOT_REGISTERED, FUSE_TRIPPED, FUSE_RESTORED,
    )
}
