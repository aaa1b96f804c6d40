/*
 * Checks that loading the module into SystemUI hooks only SystemUIApplication.onCreate and
 * postpones its setup until that method runs. The setup must happen on the first onCreate and not
 * again on the second.
 */
package com.alvidex.liquidglass

import com.android.systemui.SystemUIApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ModuleEntryTest {
    /**
     * Counts how many times the setup finished by matching the log message under the LiquidGlass
     * tag.
     */
    private fun installsDone() = ShadowLog.getLogsForTag("LiquidGlass").count { it.msg.contains("systemui installs done") }

    @Test
    fun systemUiInstallsRunOnceAndOnlyAfterOnCreate() {
        val framework = Framework.start()
        val loader = javaClass.classLoader!!
        framework.loadModule(loader, ModuleMain.SYSTEMUI)
        framework.packageLoaded(ModuleMain.SYSTEMUI, loader)
        val onCreate = SystemUIApplication::class.java.getDeclaredMethod("onCreate")
        // At this point the only hook placed is onCreate, and no setup has run yet.
        assertEquals(listOf(onCreate), framework.hooks().map { it.executable })
        assertEquals(0, installsDone())

        framework.invoke(onCreate, SystemUIApplication())
        assertEquals(1, installsDone())
        // A second onCreate leaves the count at 1, so setup is not repeated.
        framework.invoke(onCreate, SystemUIApplication())
        assertEquals(1, installsDone())
    }
}
