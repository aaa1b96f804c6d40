package com.alvidex.liquidglass.log

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogCaptureTest {
    @Test
    fun captureStartedAndStoppedIsListed() {
        val ctx = RuntimeEnvironment.getApplication()
        assertTrue(LogCapture.start(ctx, includeAll = false))
        assertTrue(LogCapture.isRunning)
        LogCapture.stop()
        assertFalse(LogCapture.isRunning)
        assertEquals(listOf(LogCapture.currentFile), LogCapture.listCaptures(ctx))
    }
}
