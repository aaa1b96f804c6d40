/*
 * Wraps a LauncherHook instance as a no-argument function that returns its debugSnapshot list when
 * invoked.
 */
package com.alvidex.liquidglass.hook

import com.alvidex.liquidglass.debug.DebugElement

/** LauncherHook 实例 `debugSnapshot` 的函数引用。 */
internal class DebugSnapshotFunction(private val receiver: LauncherHook) : () -> List<DebugElement> {
    override fun invoke(): List<DebugElement> = receiver.debugSnapshot()
}
