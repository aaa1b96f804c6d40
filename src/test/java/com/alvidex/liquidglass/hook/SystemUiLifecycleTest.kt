/*
 * Checks that an install block that throws on its first run neither breaks SystemUI's onCreate nor
 * marks the install as done. install ties the block to onCreate, and each onCreate call retries
 * the block until one run succeeds.
 */
package com.alvidex.liquidglass.hook

import com.android.systemui.SystemUIApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemUiLifecycleTest {
    @Test
    fun throwInInstallBlockKeepsOnCreateAndLeavesInstallRetryable() {
        val framework = Framework.start()
        var runs = 0
        // install returns true once the block is registered, before the block has run; the block
        // throws only on its first run.
        assertTrue(SystemUiLifecycle.install(framework, javaClass.classLoader!!) {
            runs++
            if (runs == 1) throw IllegalStateException("first install fails")
        })
        val onCreate = SystemUIApplication::class.java.getDeclaredMethod("onCreate")
        repeat(3) { framework.invoke(onCreate, SystemUIApplication()) }
        // Three onCreate calls give two runs: the first throws, the second succeeds, and the third
        // finds the install already done and skips it.
        assertEquals(2, runs)
    }
}
