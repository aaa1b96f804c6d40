package com.alvidex.liquidglass.hook

import com.alvidex.liquidglass.debug.DebugElement

/**
 * Bound reference to [BlurDrawHook.debugSnapshot], supplying the current debug elements.
 */
internal class DebugSnapshotRef(private val receiver: BlurDrawHook) : () -> List<DebugElement> {
    override fun invoke(): List<DebugElement> = receiver.debugSnapshot()
}
