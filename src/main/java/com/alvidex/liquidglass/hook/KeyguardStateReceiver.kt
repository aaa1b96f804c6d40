/*
 * On each broadcast that carries an action, it zeroes BlurDrawHook.cachedKeyguardLockedAt and,
 * when module logging is enabled, logs which action caused the reset.
 */
package com.alvidex.liquidglass.hook

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alvidex.liquidglass.log.Lg

/**
 * Drops the cached keyguard-locked state whenever a keyguard broadcast arrives.
 */
internal class KeyguardStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Null intents and intents without an action are ignored, with no reset.
        val action = intent?.action ?: return
        try {
            BlurDrawHook.cachedKeyguardLockedAt = 0L
            if (BlurDrawHook.moduleLogEnabled) {
                Lg.d("LiquidGlass", "lg-batt: keyguard cache invalidated by broadcast $action")
            }
        } catch (t: Throwable) {
            Lg.e("LiquidGlass", "lg-batt: keyguard broadcast onReceive error", t)
        }
    }
}
