/*
 * Drives the settings activity's tool rows end to end: the SF test box and module export, the
 * dialog glass against the SF watchdog, log capture, and the root ball. The root ball bridges a
 * file-based report, scan and freeze broadcasts, and a declare file. Some of this work finishes
 * off the main thread, so await polls a condition for up to 20 s of wall time and idles the main
 * looper between polls. Broadcast replies go straight to the registered receivers with a sender
 * package filled in, and a reply from the wrong sender is ignored.
 */
package com.alvidex.liquidglass.ui

import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alvidex.liquidglass.R
import com.alvidex.liquidglass.debug.ACTION_FREEZE_REQUEST
import com.alvidex.liquidglass.debug.ACTION_FREEZE_RESULT
import com.alvidex.liquidglass.debug.ACTION_SCAN_REQUEST
import com.alvidex.liquidglass.debug.ACTION_SCAN_RESULT
import com.alvidex.liquidglass.debug.BallProtocol
import com.alvidex.liquidglass.log.Lg
import com.alvidex.liquidglass.log.LogCapture
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile

/** The SF channel, log capture and root ball rows, driven from the settings start on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ToolRowsTest {
    /**
     * Holds the unpacked export and the fake root folders, and is removed after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: SettingsActivity
    private val app get() = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())

    @Before
    fun start() {
        Framework.start()
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun click(vararg ids: Int) = ids.forEach { activity.requireViewById<View>(it).performClick() }
    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()
    /**
     * Returns the latest dialog as an AlertDialog, or null when none has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun dialogMessage() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString().orEmpty()

    private fun await(what: String, done: () -> Boolean) {
        // The limit is 20 s of real time, because the awaited work runs on other threads and in a
        // shell script.
        val end = System.currentTimeMillis() + 20_000
        // Each poll sleeps briefly, then drains the main looper so results posted back from
        // background work are handled.
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); main.idle() }
        // A final check makes a timeout fail with the given label.
        assertTrue(what, done())
    }

    @Test
    fun testBoxSendsOneRegionAndReports() {
        // The path goes through the function tab, the glass page, then the test box button.
        click(R.id.navTabFunc, R.id.funcRowGlass, R.id.glassBtnDalog)
        // Waits until the dialog message reports that the test box was sent.
        await("test box result") { dialogMessage().contains("测试框已直调下发") }
        // The button is enabled again once the result has arrived.
        assertTrue(activity.requireViewById<View>(R.id.glassBtnDalog).isEnabled)
    }

    @Test
    fun exportedInstallShInstallsOnColorOsOnly() {
        click(R.id.navTabFunc, R.id.funcRowGlass, R.id.glassBtnGetModule)
        // The dialog's negative button starts the export that this test checks.
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        await("export result") { dialogMessage().startsWith("已生成模块安装包") }
        // Downloads must hold exactly one file, the exported zip, and the message must name it.
        val zip = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single()
        assertTrue(dialogMessage(), dialogMessage().contains(zip.name))
        val unpacked = tmp.newFolder()
        // Unzips every entry, creating parent folders for nested paths.
        ZipFile(zip).use { z -> z.entries().toList().forEach { e -> File(unpacked, e.name).apply { parentFile!!.mkdirs(); writeBytes(z.getInputStream(e).readBytes()) } } }
        // Runs install.sh with sh and points LG_ROOT at a fake root; stderr is merged in, so the
        // trimmed output is everything the script printed.
        fun install(root: File) = ProcessBuilder("sh", File(unpacked, "install.sh").path).redirectErrorStream(true)
            .apply { environment()["LG_ROOT"] = root.path }.start().inputStream.bufferedReader().readText().trim()

        // A root holding my_product is taken as ColorOS, while one without it makes the script
        // print NOT_COLOROS.
        val colorOs = tmp.newFolder("coloros").also { File(it, "my_product").mkdir() }
        assertEquals("INSTALLED", install(colorOs))
        // A successful install places module.prop under data/adb/modules/lg_sf_channel in that
        // root.
        assertTrue(File(colorOs, "data/adb/modules/lg_sf_channel/module.prop").isFile)
        assertEquals("NOT_COLOROS", install(tmp.newFolder("other")))
    }

    @Test
    fun dialogGlassKeepsItsRegionClaimedPastTheWatchdog() {
        // SF rendering is chosen before the module dialog is opened, so the dialog's glass goes
        // through SF.
        click(R.id.navTabFunc, R.id.funcRowGlass, R.id.glassRadioRenderSf, R.id.glassBtnGetModule)
        // Six seconds of looper time pass the 5 s unclaimed limit.
        main.idleFor(Duration.ofSeconds(6))
        Thread.sleep(2_500) // the SF watchdog ticks every 2 s of wall time and drops a region unclaimed for 5 s
        val logs = ShadowLog.getLogsForTag("LiquidGlass").map { it.msg }
        assertTrue(dialog()!!.isShowing)
        assertFalse(logs.any { "lg-sf-idle-off" in it })
        // At least three declare lines show the region being claimed again and again, and no
        // lg-sf-idle-off line shows it was never dropped.
        assertTrue(logs.count { it.startsWith("[DialogGlass] declare") } >= 3)
    }

    @Test
    fun captureStartedAndStoppedIsListedAndKeepsTheModulesLines() {
        click(R.id.navTabSettings, R.id.settingsLogPageRow, R.id.captureStartRow)
        // Capture starts asynchronously, and the chip switches to the running text once it is
        // active.
        await("capture running") { text(R.id.captureStatusChip) == activity.getString(R.string.settings_chip_capture_running) }
        // There is one line from an unrelated tag, one through Lg, and an AppRuntime line used as
        // the last marker.
        Log.i("Other", "not ours")
        Lg.i("Test", "captured")
        Log.i("AppRuntime", "last")
        // Waits until the AppRuntime line reaches the capture file.
        await("lines captured") { LogCapture.currentFile!!.readText().contains("I/AppRuntime: last") }
        click(R.id.captureStopRow)
        await("capture stopped") { text(R.id.captureStatusChip) == activity.getString(R.string.settings_chip_capture_idle) }
        // The newest capture heads the list, labelled with its file name.
        val first = activity.requireViewById<LinearLayout>(R.id.captureList).getChildAt(0) as TextView
        assertTrue(first.text.startsWith(LogCapture.currentFile!!.name))
        val captured = LogCapture.currentFile!!.readText()
        // Lg's line is written under the LiquidGlass tag with a [Test] prefix, and the line from
        // Other is left out.
        assertTrue(captured, captured.contains("I/LiquidGlass: [Test] captured"))
        assertFalse(captured, captured.contains("not ours"))
    }

    /** Robolectric delivers no sender identity: the reply carries it as the system would for a sharing sender. */
    private fun reply(intent: Intent, sender: String) {
        // Each receiver registered for the intent gets a PendingResult carrying UID 10100 and the
        // sender package, then onReceive is called directly.
        for (r in shadowOf(app).getReceiversForIntent(intent)) {
            r.pendingResult = BroadcastReceiver.PendingResult(0, null, null, 0, false, false, false, null, 0, 0, 10_100, sender)
            r.onReceive(app, intent)
        }
    }

    @Test
    fun ballRowsBridgePickReportToScanAndFreezeReplyToDeclare() {
        // The path goes through the settings tab, the diagnostics page, then the root ball's start
        // row.
        click(R.id.navTabSettings, R.id.settingsDiagPageRow, R.id.rootBallStartRow)
        await("ball running") { text(R.id.rootBallStatusChip) == activity.getString(R.string.settings_chip_ball_running) }
        val report = File(app.filesDir, "pick.report")
        // The report is in PICK state with tapSeq 0, and the bridge answers with scan requests.
        report.writeText("v1 state=PICK stateSeq=1 tapSeq=0\n")
        // 600 ms of looper time lets the bridge read the report file.
        main.idleFor(Duration.ofMillis(600))
        val scans = shadowOf(app).broadcastIntents.filter { it.action == ACTION_SCAN_REQUEST }
        // Scan requests go to every package in TARGET_PKG_SET and to no other.
        assertEquals(BallProtocol.TARGET_PKG_SET, scans.map { it.`package` }.toSet())

        val gallery = "com.coloros.gallery3d"
        // The gallery's scan reply lists one item, which must reach pick.cmd with index 0 added.
        reply(Intent(ACTION_SCAN_RESULT).putExtra("pkg", gallery).putExtra("resumed", true)
            .putExtra("items", """[{"x":10,"y":20,"w":300,"h":120,"fixed":1}]"""), gallery)
        assertTrue(File(app.filesDir, "pick.cmd").readText().contains("""{"i":0,"x":10,"y":20,"w":300,"h":120,"fixed":1}"""))

        // tapSeq rises to 1 with a tap at 50,60, which the bridge turns into exactly one freeze
        // request.
        report.writeText("v1 state=PICK stateSeq=1 tapSeq=1 tap=50,60\n")
        main.idleFor(Duration.ofMillis(600))
        val freeze = shadowOf(app).broadcastIntents.single { it.action == ACTION_FREEZE_REQUEST }
        // The freeze request goes to the gallery, whose scan reply was received, and carries the
        // tap coordinates.
        assertEquals(listOf(gallery, 50, 60), listOf(freeze.`package`, freeze.getIntExtra("x", -1), freeze.getIntExtra("y", -1)))

        val result = Intent(ACTION_FREEZE_RESULT).putExtra("ok", true).putExtra("gx", 10).putExtra("gy", 20)
            .putExtra("gw", 300).putExtra("gh", 120).putExtra("corner", 24).putExtra("shape", 0)
        val declare = File(app.filesDir, "declare.json")
        // A reply from another package is ignored, so no declare file is written.
        reply(result, "com.example.other")
        assertFalse(declare.exists())
        reply(result, gallery)
        val json = JSONObject(declare.readText())
        // The gallery's reply writes state on, together with the frozen geometry and corner.
        assertEquals(listOf("on", 10, 20, 300, 120, 24), listOf("state", "gx", "gy", "gw", "gh", "corner").map { json.get(it) })

        click(R.id.rootBallStopRow)
        await("ball stopped") { text(R.id.rootBallStatusChip) == activity.getString(R.string.settings_chip_ball_idle) }
        // Stopping the ball rewrites the declare file with state off.
        assertEquals("off", JSONObject(declare.readText()).getString("state"))
    }
}
