package com.alvidex.liquidglass.hook

import android.window.ScreenCaptureInternal
import com.alvidex.liquidglass.ModuleMain
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.debug.DebugOverlay
import com.android.systemui.SystemUIApplication
import org.lsposed.standin.Framework
import org.lsposed.standin.RemotePreferences

/**
 * A new device: prefs written (the master switch and the given switches on, the user's hook specs), the module loaded and
 * SystemUI's Application.onCreate run through the framework.
 */
internal fun bootSystemUi(vararg switches: String, userHookSpecs: String? = null): Framework {
    // The previous test's SystemUI process is gone: its once-per-process marks and overlay go with it.
    val lifecycle = SystemUiLifecycle::class.java
    lifecycle.getDeclaredField("mounted").apply { isAccessible = true }.setBoolean(null, false)
    val gate = lifecycle.getDeclaredField("gate").apply { isAccessible = true }.get(null)
    gate.javaClass.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(gate, false)
    DebugOverlay.detach()
    BlurDrawHook.screenRegionMap.clear()
    BlurDrawHook.notifTiltAnims.clear()
    BlurDrawHook.notifTiltPumpRunning = false
    ScreenCaptureInternal.screen = null
    val framework = Framework.start()
    RemotePreferences.of(Prefs.GROUP).edit().apply {
        (switches.toList() + "master_enabled").forEach { putBoolean(it, true) }
        userHookSpecs?.let { putString("user_hook_specs", it) }
    }.commit()
    val loader = ModuleMain::class.java.classLoader!!
    framework.loadModule(loader, ModuleMain.SYSTEMUI)
    framework.packageLoaded(ModuleMain.SYSTEMUI, loader)
    framework.invoke(SystemUIApplication::class.java.getDeclaredMethod("onCreate"), SystemUIApplication())
    return framework
}
