package com.alvidex.liquidglass.debug

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PickBridgeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())

    private fun awaitBall(state: RootBallLauncher.State) {
        val end = System.currentTimeMillis() + 20_000
        while (RootBallLauncher.state != state && System.currentTimeMillis() < end) { Thread.sleep(20); main.idle() }
        assertEquals(state, RootBallLauncher.state)
        main.idle()
    }

    /** Robolectric delivers no sender identity: the reply carries it as the system would for a sharing sender. */
    private fun reply(intent: Intent, sender: String) {
        for (r in shadowOf(app).getReceiversForIntent(intent)) {
            r.pendingResult = BroadcastReceiver.PendingResult(0, null, null, 0, false, false, false, null, 0, 0, 10_100, sender)
            r.onReceive(app, intent)
        }
    }

    @Test
    fun pickReportScansAppsAndFreezeReplyDeclaresGeometry() {
        RootBallLauncher.start()
        awaitBall(RootBallLauncher.State.RUNNING)
        val report = File(app.filesDir, "pick.report")
        report.writeText("v1 state=PICK stateSeq=1 tapSeq=0\n")
        main.idleFor(Duration.ofMillis(600))
        val scans = shadowOf(app).broadcastIntents.filter { it.action == ACTION_SCAN_REQUEST }
        assertEquals(BallProtocol.TARGET_PKG_SET, scans.map { it.`package` }.toSet())

        val gallery = "com.coloros.gallery3d"
        reply(Intent(ACTION_SCAN_RESULT).putExtra("pkg", gallery).putExtra("resumed", true)
            .putExtra("items", """[{"x":10,"y":20,"w":300,"h":120,"fixed":1}]"""), gallery)
        assertTrue(File(app.filesDir, "pick.cmd").readText().contains("""{"i":0,"x":10,"y":20,"w":300,"h":120,"fixed":1}"""))

        report.writeText("v1 state=PICK stateSeq=1 tapSeq=1 tap=50,60\n")
        main.idleFor(Duration.ofMillis(600))
        val freeze = shadowOf(app).broadcastIntents.single { it.action == ACTION_FREEZE_REQUEST }
        assertEquals(listOf(gallery, 50, 60), listOf(freeze.`package`, freeze.getIntExtra("x", -1), freeze.getIntExtra("y", -1)))

        val result = Intent(ACTION_FREEZE_RESULT).putExtra("ok", true).putExtra("gx", 10).putExtra("gy", 20)
            .putExtra("gw", 300).putExtra("gh", 120).putExtra("corner", 24).putExtra("shape", 0)
        val declare = File(app.filesDir, "declare.json")
        reply(result, "com.example.other")
        assertFalse(declare.exists())
        reply(result, gallery)
        val json = JSONObject(declare.readText())
        assertEquals(listOf("on", 10, 20, 300, 120, 24), listOf("state", "gx", "gy", "gw", "gh", "corner").map { json.get(it) })

        RootBallLauncher.stop()
        awaitBall(RootBallLauncher.State.IDLE)
        assertEquals("off", JSONObject(declare.readText()).getString("state"))
    }
}
