/*
 * Probes SystemUI in the running process to judge how much of its status-bar layout the hooks can
 * rely on. gate loads six named classes without initializing them and resolves every name in
 * ID_NAMES through id. It combines those results with the cached version decision from structure
 * into a Gates snapshot. id keeps only successful lookups, so names that fail are retried on later
 * calls. gate also records the layout revision with VersionPool and logs a one-line summary.
 */
package com.alvidex.liquidglass.hook.statusbar

import android.os.SystemClock
import com.alvidex.liquidglass.hook.StatusBarDecision
import com.alvidex.liquidglass.hook.VersionPool
import com.alvidex.liquidglass.log.Lg
import java.util.concurrent.ConcurrentHashMap

/**
 * Small status-bar compatibility service: resolves and caches SystemUI view ids,
 * checks which status-bar classes are present and classifies the SystemUI version.
 */
object StatusBarCompat {
    private const val TAG = "LgStatusBar"

    const val PKG_SYSTEMUI = "com.android.systemui"

    const val PATCH_STATUS_BAR_LAYOUT = "statusBarLayout"

    const val FQCN_FRAGMENT = "com.android.systemui.statusbar.phone.fragment.CollapsedStatusBarFragment"
    const val FQCN_ICON_CONTAINER = "com.android.systemui.statusbar.phone.StatusIconContainer"
    const val FQCN_ICON_CONTROLLER = "com.android.systemui.statusbar.phone.ui.StatusBarIconControllerImpl"
    const val FQCN_DARK_DISPATCHER = "com.android.systemui.statusbar.phone.DarkIconDispatcherImpl"
    const val FQCN_MOBILE_VIEW = "com.android.systemui.statusbar.pipeline.mobile.ui.view.ModernStatusBarMobileView"
    const val FQCN_BATTERY_VIEW = "com.oplus.systemui.statusbar.pipeline.battery.ui.view.StatBatteryMeterView"

    val ID_NAMES: List<String> = listOf(
        "status_bar_contents",
        "status_bar_start_side_container",
        "status_bar_end_side_container",
        "status_bar_end_side_content",
        "statusIcons",
        "notification_icon_area",
        "clock",
        "battery",
        "mobile_group",
        "mobile_signal",
        "mobile_type",
        "mobile_roaming",
        "mobile_roaming_large",
        "mobile_roaming_space",
        "data_inout",
        "inout_container",
        "mobile_in",
        "mobile_out",
        "wifi_group",
        "wifi_combo",
        "wifi_signal",
        "wifi_inout",
        "wifi_left",
        "wifi_in",
        "wifi_out",
    )

    /**
     * Holds only non-zero ids. A failed name is never stored here, so it is looked up again on
     * every call.
     */
    private val ids = ConcurrentHashMap<String, Int>()
    /**
     * Uptime of the last logged miss for each name, used only to throttle the miss log.
     */
    private val missLogged = ConcurrentHashMap<String, Long>()
    /**
     * Volatile so that a decision stored by one thread is seen by others. Two threads making the
     * first call at once may each build one, and the later write wins.
     */
    @Volatile private var decision: StatusBarDecision? = null
    private val MISS_RELOG_MS = 10_000L

    fun id(name: String): Int {
        ids[name]?.let { return it }
        // Without a process context the result is 0, and nothing is cached or logged.
        val context = Lg.processContext() ?: return 0
        // getIdentifier yields 0 for an unknown name, and any thrown exception is also mapped to
        // 0.
        val resolved = runCatching {
            context.resources.getIdentifier(name, "id", PKG_SYSTEMUI)
        }.getOrDefault(0)
        if (resolved != 0) {
            ids[name] = resolved
        } else {
            val now = SystemClock.uptimeMillis()
            val last = missLogged[name]
            // Example: a miss logged at 1000 ms stays silent at 9000 ms, because 8000 is not
            // greater than 10000. At 12000 ms it logs again and resets the stored time.
            if (last == null || now - last > MISS_RELOG_MS) {
                missLogged[name] = now
                Lg.i(TAG, "sb-gate id.$name miss")
            }
        }
        return resolved
    }

    fun structure(): StatusBarDecision {
        // After the first call, the version is not re-read for the decision.
        decision?.let { return it }
        val version = VersionPool.readVersion(PKG_SYSTEMUI)
        val made = VersionPool.statusBar(PKG_SYSTEMUI, version)
        decision = made
        return made
    }

    fun gate(classLoader: ClassLoader): Gates {
        // forName is called with initialize false, so probing does not run the classes' static
        // initializers.
        val fragment = present(classLoader, FQCN_FRAGMENT, "class.fragment")
        val container = present(classLoader, FQCN_ICON_CONTAINER, "class.container")
        val controller = present(classLoader, FQCN_ICON_CONTROLLER, "class.controller")
        val dark = present(classLoader, FQCN_DARK_DISPATCHER, "class.darkDispatcher")
        val mobileView = present(classLoader, FQCN_MOBILE_VIEW, "class.mobileView")
        val batteryView = present(classLoader, FQCN_BATTERY_VIEW, "class.batteryView")
        // Each id call may hit resources, for names not yet cached.
        val idsOk = ID_NAMES.count { id(it) != 0 }
        val structure = structure()
        // Read again on every gate call, so it can differ from the version the cached decision was
        // built from.
        val version = VersionPool.readVersion(PKG_SYSTEMUI)
        val gates = Gates(
            fragment = fragment,
            container = container,
            controller = controller,
            darkDispatcher = dark,
            mobileView = mobileView,
            batteryView = batteryView,
            idsOk = idsOk,
            idsMiss = ID_NAMES.size - idsOk,
            version = version,
            structure = structure,
        )
        // Example: if no id resolved, "unknown" is recorded; with layoutRev 3, "rev3" is recorded.
        VersionPool.notePatch(
            PKG_SYSTEMUI,
            PATCH_STATUS_BAR_LAYOUT,
            if (idsOk == 0) "unknown" else "rev${structure.profile.layoutRev}",
        )
        Lg.i(TAG, "sb-gate ${gates.summary()}")
        return gates
    }

    private fun present(classLoader: ClassLoader, fqcn: String, label: String): Boolean {
        val ok = runCatching {
            Class.forName(fqcn, false, classLoader)
            true
        }.getOrDefault(false)
        Lg.i(TAG, "sb-gate $label ${if (ok) "ok" else "miss"} $fqcn")
        return ok
    }

    data class Gates(
        val fragment: Boolean,
        val container: Boolean,
        val controller: Boolean,
        val darkDispatcher: Boolean,
        val mobileView: Boolean,
        val batteryView: Boolean,
        val idsOk: Int,
        val idsMiss: Int,
        val version: Long,
        val structure: StatusBarDecision,
    ) {
        /**
         * The total is rebuilt from idsOk plus idsMiss, which equals ID_NAMES.size. For example,
         * 22 of the 25 names resolving prints ids=22/25.
         */
        fun summary(): String =
            "fragment=$fragment container=$container controller=$controller dark=$darkDispatcher mobileView=$mobileView battery=$batteryView ids=$idsOk/${idsOk + idsMiss} ver=$version match=${structure.match} rev=${structure.profile.layoutRev}"
    }
}
