/*
 * Frame pump on BlurDrawHook's main handler: each tick zeroes notification fly offsets when tilt
 * is off or power save disables glass, prunes tilt anims, and invalidates every remaining anim's
 * target plus the registered host views. It reposts every 16ms while anims remain, then clears
 * notifTiltPumpRunning and logs with a per-key throttle.
 */
package com.alvidex.liquidglass.hook

import android.os.SystemClock
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.log.Lg

/**
 * Frame pump for notification tilt anims. Self-stops after 64 ticks
 * (~1s at 16ms cadence) once no anims remain.
 */
class NotifTiltPumpTick : Runnable {
    /**
     * The count is not reset on stop, so reposting this same instance continues it.
     */
    private var ticks = 0L

    override fun run() {
        try {
            if (!Prefs.notifTiltEnabled(BlurDrawHook.api) || BlurDrawHook.isPowerSaveGlassOff()) {
                BlurDrawHook.zeroNotifFlyOffsets()
            }
            BlurDrawHook.pruneNotifTiltAnims(SystemClock.uptimeMillis())
            for (s in BlurDrawHook.notifTiltAnims) {
                s.target.get()?.invalidate()
            }
            BlurDrawHook.invalidateRegisteredHostViews()
        } catch (t: Throwable) {
            Lg.e("LiquidGlass", "notif-tilt: pump tick failed", t)
        }
        ticks++
        // While anims are still live the tick budget is restarted.
        if (ticks >= 64L && BlurDrawHook.notifTiltAnims.isNotEmpty()) ticks = 0L
        // With the reset above, this reposts whenever anims remain and stops on the first tick
        // that finds none: at ticks 63 with an anim, the count becomes 64, resets to 0, and the
        // pump reposts.
        if (ticks < 64L && BlurDrawHook.notifTiltAnims.isNotEmpty()) {
            BlurDrawHook.mainHandler().postDelayed(this, 16L)
        } else {
            BlurDrawHook.notifTiltPumpRunning = false
            if (BlurDrawHook.moduleLogEnabled) {
                // At most one log line per key every 5s.
                val now = SystemClock.uptimeMillis()
                val last = BlurDrawHook.logThrottleLastTimes["notif-tilt-pump"]
                if (last == null || now - last >= 5000L) {
                    BlurDrawHook.logThrottleLastTimes["notif-tilt-pump"] = now
                    if (BlurDrawHook.logThrottleLastTimes.size > 256) {
                        BlurDrawHook.logThrottleLastTimes.clear()
                    }
                    val message = "notif-tilt: frame pump done, ticks=$ticks anims=${BlurDrawHook.notifTiltAnims.size}"
                    Lg.i("LiquidGlass", "[notif-tilt-pump] $message")
                }
            }
        }
    }
}
