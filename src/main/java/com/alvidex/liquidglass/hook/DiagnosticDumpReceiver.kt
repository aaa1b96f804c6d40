package com.alvidex.liquidglass.hook

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alvidex.liquidglass.log.Lg

// On-demand diagnostic dump: writes the current snapshot to the cache.
internal class DiagnosticDumpReceiver : BroadcastReceiver() {
    /**
     * Any broadcast triggers a dump. Context and intent are unused, and errors never leave
     * onReceive.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            BlurDrawHook.dumpSnapshotToCache()
        } catch (t: Throwable) {
            Lg.e("LiquidGlass", "lg-dump: onReceive failed", t)
        }
    }
}
