/*
 * On any broadcast it forces a fresh power-save reading, invalidates glass state with the new
 * on/off value in the reason, then fires the POWER_SAVE restore timing, and errors are only
 * logged.
 */
package com.alvidex.liquidglass.hook

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alvidex.liquidglass.hook.spec.RestoreEngine
import com.alvidex.liquidglass.log.Lg

internal class PowerSaveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            BlurDrawHook.powerSaveMeasuredAt = 0L  // force re-query
            val now = BlurDrawHook.isPowerSaveGlassOff()
            BlurDrawHook.invalidateGlassState("power-save-changed on=$now")
            RestoreEngine.fire(RestoreEngine.Timing.POWER_SAVE)
        } catch (t: Throwable) {
            Lg.e("LiquidGlass", "power-save: broadcast onReceive error", t)
        }
    }
}
