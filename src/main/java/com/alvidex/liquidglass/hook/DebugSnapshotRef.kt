package com.alvidex.liquidglass.hook

import com.alvidex.liquidglass.debug.DebugElement
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [BlurDrawHook.debugSnapshot], supplying the current debug elements.
 */
private class DebugSnapshotRef(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        BlurDrawHook::class.java,
        "debugSnapshot",
        "debugSnapshot\$app_release()Ljava/util/List;",
        0
    ),
    Function0<List<DebugElement>> {
    /**
     * The cast throws unless receiver is a BlurDrawHook. The signature string must track the
     * method's JVM name.
     */
    override fun invoke(): List<DebugElement> =
        (receiver as BlurDrawHook).debugSnapshot()
}
