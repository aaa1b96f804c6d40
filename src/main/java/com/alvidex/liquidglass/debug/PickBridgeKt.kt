@file:JvmName("PickBridgeKt")

package com.alvidex.liquidglass.debug

import android.app.BroadcastOptions
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Sends a broadcast; on API 34+ the sender identity is shared with the receiver.
 */
fun sendSharingBroadcast(ctx: Context, intent: Intent) {
    // setShareIdentityEnabled exists only from API 34; older devices send a plain broadcast
    // without sharing the sender's identity.
    return if (Build.VERSION.SDK_INT >= 34) {
        val opts = BroadcastOptions.makeBasic().setShareIdentityEnabled(true)
        ctx.sendBroadcast(intent, null, opts.toBundle())
    } else ctx.sendBroadcast(intent)
}

/**
 * Returns the application context via reflection on ActivityThread.currentApplication,
 * or null if it is unavailable.
 */
fun resolveAppContext(): Context? {
    // Any reflection or invocation failure yields null instead of propagating.
    return try {
        val cls = Class.forName("android.app.ActivityThread")
        // A null or non-Context result becomes null via the safe cast.
        val app = cls.getMethod("currentApplication").invoke(null) as? Context
        app?.applicationContext
    } catch (_: Throwable) { null }
}
