package com.alvidex.liquidglass

import com.android.systemui.SystemUIApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog

/**
 * The module start (README): plays LSPosed with the stand-in framework. Loads the entry, delivers
 * package-loaded for SystemUI, the launcher and each app, runs SystemUI's Application.onCreate
 * through the framework and prints what the module mounted.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleStart {
    @Test
    fun start() {
        val framework = Framework.start()
        ShadowApplication.setProcessName(ModuleMain.SYSTEMUI)
        val loader = javaClass.classLoader!!
        val modules = framework.loadModule(loader, ModuleMain.SYSTEMUI)
        println("[start] loaded ${modules.map { it.javaClass.name }}")
        framework.packageLoaded(ModuleMain.SYSTEMUI, loader)
        framework.packageLoaded(ModuleMain.LAUNCHER, loader)
        ModuleMain.APPS.forEach { framework.packageLoaded(it, loader) }
        println("[start] before onCreate: ${describe(framework)}")
        framework.invoke(SystemUIApplication::class.java.getDeclaredMethod("onCreate"), SystemUIApplication())
        println("[start] after onCreate: ${describe(framework)}")
        ShadowLog.getLogsForTag("LiquidGlass").forEach { println("[log] ${it.msg}") }
    }

    private fun describe(framework: Framework): String =
        framework.hooks().joinToString(prefix = "${framework.hooks().size} hooks [", postfix = "]") {
            val e = it.executable
            "${e.declaringClass.simpleName}#${if (e is java.lang.reflect.Constructor<*>) "<init>" else e.name}"
        }
}
