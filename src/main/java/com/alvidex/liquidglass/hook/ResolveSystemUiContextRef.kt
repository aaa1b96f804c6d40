package com.alvidex.liquidglass.hook

import android.content.Context
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference. receiver must be a BlurDrawHook, or invoke() throws
 * ClassCastException.
 */
private class ResolveSystemUiContextRef(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        BlurDrawHook::class.java,
        "resolveSystemUiContext",
        "resolveSystemUiContext()Landroid/content/Context;",
        0
    ),
    Function0<Context?> {
    override fun invoke(): Context? = (receiver as BlurDrawHook).resolveSystemUiContext()
}
