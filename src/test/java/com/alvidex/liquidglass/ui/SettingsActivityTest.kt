/*
 * Drives SettingsActivity through its pages with clicks and seek bar callbacks, then reads the
 * framework's preferences to confirm each control stored the key the hooks read. Other tests cover
 * the function tab's search filter and its shortcut, and the back stack from a nested page to
 * home. Each test starts with a new framework and a freshly built activity.
 */
package com.alvidex.liquidglass.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.alvidex.liquidglass.R
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.hook.statusbar.StatusBarSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private lateinit var framework: Framework
    private lateinit var activity: SettingsActivity

    @Before
    fun start() {
        framework = Framework.start()
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /**
     * The page title is read from the toolbar's text.
     */
    private fun title() = activity.requireViewById<TextView>(R.id.toolbar).text.toString()

    @Test
    fun switchAndSeekBarStoreWhereTheHooksRead() {
        // A single click turns the master switch from off to on, as the assertion below expects.
        activity.requireViewById<LgSwitch>(R.id.homeMasterSwitch).performClick()
        activity.pushScreen("panel")
        val seek = activity.requireViewById<SeekBar>(R.id.seekNotificationDissolveSpeed)
        // 180 is read back below through readIntCompat, whose default is 100.
        seek.progress = 180
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        activity.pushScreen("launcher")
        activity.requireViewById<LgSwitch>(R.id.switchCardGlass).performClick()
        // The status bar page shows the order the module published; a tap stores the user's own.
        val prefs = Prefs.read(framework)
        // The module's published order is written before the page opens, so the strip shows vpn
        // then wifi.
        prefs.edit().putString("statusbar_icon_order_current", "vpn,wifi").commit()
        activity.pushScreen("statusbar")
        // Tapping the strip's second child stores the user's order as wifi,vpn, while the
        // published order stays as written.
        activity.requireViewById<LinearLayout>(R.id.sbOrderStrip).getChildAt(1).performClick()
        // The simplify button turns on the four hide switches checked in the loop below.
        activity.requireViewById<View>(R.id.btnSbSimplify).performClick()

        assertTrue(prefs.getBoolean("master_enabled", false))
        assertEquals(180, Prefs.readIntCompat(prefs, "notification_dissolve_speed_percent", 100))
        assertTrue(prefs.getBoolean("card_glass", false))
        assertEquals("wifi,vpn", prefs.getString(StatusBarSettings.KEY_ICON_ORDER, null))
        assertEquals("vpn,wifi", prefs.getString("statusbar_icon_order_current", null))
        for ((id, key) in listOf(R.id.switchSbHideNetworkType to "sb_hide_network_type", R.id.switchSbHideRoaming to "sb_hide_roaming",
                R.id.switchSbHideDataActivity to "sb_hide_data_activity", R.id.switchSbHideWifiActivity to "sb_hide_wifi_activity")) {
            // Each switch must show as checked and also have its key stored as true.
            assertTrue(key, activity.requireViewById<LgSwitch>(id).isChecked && prefs.getBoolean(key, false))
        }
    }

    @Test
    fun searchHidesOtherRowsAndOpensMatchingShortcut() {
        activity.requireViewById<View>(R.id.navTabFunc).performClick()
        // The query matches only the glass row: the status bar row is hidden and a single shortcut
        // result appears.
        activity.requireViewById<EditText>(R.id.funcSearch).setText("采样")

        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.funcRowGlass).visibility)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.funcRowStatusbar).visibility)
        val results = activity.requireViewById<LinearLayout>(R.id.funcResults)
        assertEquals(1, results.childCount)
        // Opening the shortcut lands on the page that holds the capture mode spinner.
        results.getChildAt(0).performClick()
        assertNotNull(activity.findViewById<View>(R.id.spinnerCaptureMode))
    }

    @Test
    fun backReturnsHome() {
        activity.requireViewById<View>(R.id.navTabFunc).performClick()
        activity.requireViewById<View>(R.id.funcRowGlass).performClick()
        activity.requireViewById<View>(R.id.glassSamplingRow).performClick()

        // The first back leaves the sampling page for the glass page; two more reach home without
        // finishing the activity.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.settings_func_glass), title())
        activity.onBackPressed()
        activity.onBackPressed()
        assertNotNull(activity.findViewById<View>(R.id.homeMasterSwitch))
        assertEquals(false, activity.isFinishing)
    }
}
