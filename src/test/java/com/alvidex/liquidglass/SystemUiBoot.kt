package com.alvidex.liquidglass

import com.alvidex.liquidglass.config.Prefs
import com.android.systemui.SystemUIApplication
import org.lsposed.standin.Framework
import org.lsposed.standin.RemotePreferences
import org.robolectric.shadows.ShadowApplication

/**
 * Plays LSPosed for the SystemUI process as ModuleStart does: turns the given switches on, loads
 * the entry, delivers package-loaded for SystemUI and the launcher and runs SystemUI's onCreate
 * through the framework, which installs the SystemUI hooks.
 */
object SystemUiBoot {
    fun start(vararg switches: String): Framework {
        val framework = Framework.start()
        RemotePreferences.of(Prefs.GROUP).edit().apply { switches.forEach { putBoolean(it, true) } }.commit()
        ShadowApplication.setProcessName(ModuleMain.SYSTEMUI)
        val loader = SystemUiBoot::class.java.classLoader!!
        framework.loadModule(loader, ModuleMain.SYSTEMUI)
        framework.packageLoaded(ModuleMain.SYSTEMUI, loader)
        framework.packageLoaded(ModuleMain.LAUNCHER, loader)
        framework.invoke(SystemUIApplication::class.java.getDeclaredMethod("onCreate"), SystemUIApplication())
        return framework
    }
}
