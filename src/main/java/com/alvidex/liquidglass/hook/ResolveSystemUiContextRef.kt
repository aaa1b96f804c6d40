/*
 * Wraps a BlurDrawHook as a () -> Context? function that forwards each call to
 * resolveSystemUiContext.
 */
package com.alvidex.liquidglass.hook

import android.content.Context

/**
 * Bound zero-argument reference to [BlurDrawHook.resolveSystemUiContext].
 */
internal class ResolveSystemUiContextRef(private val receiver: BlurDrawHook) : () -> Context? {
    override fun invoke(): Context? = receiver.resolveSystemUiContext()
}
