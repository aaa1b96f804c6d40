/*
 * Checks BlurDrawHook's runtime behaviour inside SystemUI: its region registry filled through
 * registerRegion, its receivers for the snapshot dump and for power-save changes, the debug
 * overlay window, and the notification tilt that starts from a hooked swipe dismiss or snap. Each
 * test first calls bootSystemUi so the receivers and hooks exist. It then registers a host or
 * provokes the hooked call. Finally it drains the main looper with idle or idleFor, so queued
 * broadcasts and frame callbacks run before the assertions.
 */
package com.alvidex.liquidglass.hook

import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import com.alvidex.liquidglass.config.Prefs
import com.android.systemui.SwipeHelper
import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.RemotePreferences
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.lang.ref.Reference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BlurDrawHookTest {
    /**
     * A getter rather than a stored value, so every access returns the application Robolectric
     * built for the test that is running.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs every task queued on the main looper, which is where sent broadcasts are delivered;
     * nothing below is received until this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun dumpBroadcastWritesTheSnapshotFile() {
        bootSystemUi()
        // The registry holds its hosts weakly: keep this one alive until the dump is read.
        val host = View(ctx)
        // Rect from (10,20) to (110,220) with corner radius 24 and source tag notifBg. The dump is
        // expected to print it as src=notifBg and as the bounds [10.0,20.0][110.0,220.0].
        BlurDrawHook.registerRegion(host, RectF(10f, 20f, 110f, 220f), 24f, "spec", "notifBg")
        // Delivery is only queued here, so the file is read after idle() has let the receiver
        // write it.
        ctx.sendBroadcast(Intent(ACTION_DUMP_SNAPSHOT))
        idle()
        val text = File(ctx.cacheDir, BlurDrawHook.DUMP_FILE_NAME).readText()
        // The whole dump is passed as the failure message, so a mismatch shows what was actually
        // written.
        assertTrue(text, text.contains("src=notifBg") && text.contains("[10.0,20.0][110.0,220.0]"))
        Reference.reachabilityFence(host)
    }

    @Test
    fun powerSaveChangeRequeriesAndRedrawsTheHosts() {
        bootSystemUi()
        var redraws = 0
        // Counts invalidate calls so the test can tell that the power-save receiver asked this
        // host to redraw.
        val host = object : View(ctx) {
            override fun invalidate() {
                redraws++
                super.invalidate()
            }
        }
        BlurDrawHook.registerRegion(host, RectF(0f, 0f, 50f, 50f), 0f, "spec", "panel")
        // Power save starts off, so glass is on before the change.
        assertFalse(BlurDrawHook.isPowerSaveGlassOff())
        // The count is taken here, so invalidates caused by registration do not count as the
        // redraw.
        val before = redraws
        // The broadcast below carries no extras, so the receiver has to query PowerManager for the
        // mode; the mode is therefore set before sending.
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        ctx.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        idle()
        assertTrue(BlurDrawHook.isPowerSaveGlassOff())
        assertTrue(redraws > before)
        Reference.reachabilityFence(host)
    }

    @Test
    fun overlayBallWindowIsAddedWhenItsSwitchIsOn() {
        // enable_logs is the only switch turned on here; the test expects it alone to add the
        // overlay window.
        bootSystemUi("enable_logs")
        idle()
        val views = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java)).views
        // Exactly one window must be present, and it must be a BallView.
        assertEquals(listOf("BallView"), views.map { it.javaClass.simpleName })
    }

    @Test
    fun swipedRowTiltsAndThePumpRunsUntilTheTiltEnds() {
        val framework = bootSystemUi("notif_tilt")
        // A 400 px wide row already moved 120 px sideways, as it would be in mid-swipe.
        val row = ExpandableNotificationRow(ctx).apply {
            layout(0, 0, 400, 100)
            translationX = 120f
        }
        val dismiss = SwipeHelper::class.java.getDeclaredMethod(
            "dismissChild", View::class.java, Float::class.java, Boolean::class.java)
        // Calls dismissChild through the framework so the mounted hooks run, with velocity 0 and
        // the last argument false.
        framework.invoke(dismiss, SwipeHelper(), row, 0f, false)
        // Exactly one tilt animation exists, and its target reference points at this same row.
        assertTrue(BlurDrawHook.notifTiltAnims.single().target.get() === row)
        assertTrue(BlurDrawHook.notifTiltPumpRunning)
        // After 200 ms of looper time the tilt is still playing, so the pump keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(BlurDrawHook.notifTiltPumpRunning)
        // By 600 ms in total the tilt has ended: the animation list is empty and the pump has
        // stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(BlurDrawHook.notifTiltAnims.isEmpty())
        assertFalse(BlurDrawHook.notifTiltPumpRunning)
    }

    @Test
    fun tiltSwitchedOffMidSwipeFlattensTheRow() {
        // Only the notif_tilt switch is on; it is switched off halfway through the test.
        val framework = bootSystemUi("notif_tilt")
        val row = ExpandableNotificationRow(ctx).apply { layout(0, 0, 400, 100) }
        val snap = SwipeHelper::class.java.getDeclaredMethod(
            "snapChild", View::class.java, Float::class.java, Float::class.java)
        // A snap back, with the row at translation 0, is enough to start a tilt animation whose
        // flyOffset is not zero.
        framework.invoke(snap, SwipeHelper(), row, 0f, 0f)
        val anim = BlurDrawHook.notifTiltAnims.single()
        assertTrue(anim.flyOffset != 0f)
        // Turning the switch off through preferences, with no other call, must flatten the running
        // animation within one 20 ms step of the looper.
        RemotePreferences.of(Prefs.GROUP).edit().putBoolean("notif_tilt", false).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertTrue(anim.flyOffset == 0f)
    }
}
