/*
 * Resets LauncherHook's power-save measurement time, re-reads the power-save state and asks
 * registered hosts to redraw.
 */
package com.alvidex.liquidglass.hook

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alvidex.liquidglass.log.Lg

/**
 * 省电模式变化时清掉省电测量缓存、重新判定，并让已注册的宿主失效重绘。
 */
class PowerSaveBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // Zeroed before the check so isPowerSaveGlassOff runs with no previous measurement
            // time.
            LauncherHook.powerSaveMeasuredAt = 0L
            val off = LauncherHook.isPowerSaveGlassOff()
            LauncherHook.postInvalidateRegistered()
            Lg.i("LiquidGlass", "power-save: changed on=$off, hosts invalidated")
        } catch (t: Throwable) {
            Lg.e("LiquidGlass", "power-save: broadcast onReceive error", t)
        }
    }
}
