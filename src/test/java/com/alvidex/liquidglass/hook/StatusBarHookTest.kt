/*
 * Tests the status bar hooks in one SystemUI process shared by the whole class. The companion's
 * lazy Framework loads the module for SystemUI and runs the application's onCreate once. Each test
 * then writes its preferences through bar, builds CollapsedStatusBarFragment's view, runs the
 * hooked onViewCreated and lays the bar out at 1080×80. The checks cover hide options, keeping the
 * user's icon order while publishing the live one, the duo block replacing the system cells, and
 * the restore when master_enabled goes off.
 */
package com.alvidex.liquidglass.hook

import android.content.Context
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvidex.liquidglass.ModuleMain
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.hook.statusbar.StatusBarEnforcer
import com.alvidex.liquidglass.hook.statusbar.StatusBarSettings
import com.android.systemui.R
import com.android.systemui.SystemUIApplication
import com.android.systemui.statusbar.phone.DarkIconDispatcherImpl
import com.android.systemui.statusbar.phone.fragment.CollapsedStatusBarFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.lsposed.standin.RemotePreferences
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The status bar hooks through the entry on the stand-in SystemUI status bar. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SystemUIApplication::class)
class StatusBarHookTest {
    /**
     * The same preference group the module reads; bar clears it before each build.
     */
    private val prefs = RemotePreferences.of(Prefs.GROUP)
    private val app: Context = RuntimeEnvironment.getApplication()
    /** SystemUI keeps its dispatcher for the process's life; the module holds it weakly. */
    private var dispatcher: DarkIconDispatcherImpl? = null

    @Test
    fun hideOptionsHideTheirViewsAndTheUsersIconOrderSurvivesTheBuild() {
        // The order the user picked on the settings page, before SystemUI builds the bar.
        val root = bar("sb_hide_notif_icons" to true, "sb_hide_network_type" to true, StatusBarSettings.KEY_ICON_ORDER to "wifi,mobile")
        // sb_hide_notif_icons hides the whole notification icon area.
        assertEquals(View.GONE, root.find<View>(R.id.notification_icon_area).visibility)
        val icons = root.find<ViewGroup>(R.id.statusIcons)
        // There are two mobile slots. Network type hides on both, while the first one's roaming
        // view stays visible, so only the named view is hidden.
        val sims = icons.kids().filter { StatusBarEnforcer.slotOf(it) == "mobile" }
        assertEquals(listOf(View.GONE, View.GONE), sims.map { it.find<View>(R.id.mobile_type).visibility })
        assertEquals(View.VISIBLE, sims[0].find<View>(R.id.mobile_roaming).visibility)
        // wifi comes first as the user asked, then both mobile icons. Battery is not a child of
        // statusIcons.
        assertEquals(listOf("wifi", "mobile", "mobile"), icons.kids().map { StatusBarEnforcer.slotOf(it) })
        // An icon joins later: the module publishes the live order, and the user's stays.
        icons.addView(SlotIcon(app, "vpn"))
        layout(root)
        assertEquals(listOf("wifi", "mobile", "mobile", "vpn"), icons.kids().map { StatusBarEnforcer.slotOf(it) })
        // The published live order lists mobile once, puts vpn after it and ends with battery.
        assertEquals("wifi,mobile,vpn,battery", prefs.getString("statusbar_icon_order_current", null))
        // The user's own stored order is left as written.
        assertEquals("wifi,mobile", prefs.getString(StatusBarSettings.KEY_ICON_ORDER, null))
    }

    /** A status icon as SystemUI's StatusBarIconView: a view with its slot. */
    class SlotIcon(ctx: Context, private val slot: String) : View(ctx) {
        fun getSlot() = slot
    }

    @Test
    fun duoBlockReplacesTheSystemCellsInTheDispatcherTint() {
        val ctor = DarkIconDispatcherImpl::class.java.getConstructor(Context::class.java)
        // Constructed through the framework so the constructor's hook sees it. There is no
        // receiver, so null is passed.
        dispatcher = framework.invoke(ctor, null, app) as DarkIconDispatcherImpl
        // Intensity 1 is the fully dark tint.
        dispatcher!!.setIconsDarkIntensity(1f)
        // Battery capacity 57, shown below as 57%.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
        val root = bar("sb_duo" to true)
        val battery = root.find<View>(R.id.battery)
        val cells = root.find<ViewGroup>(R.id.statusIcons).kids() + battery
        // The status icons and the battery make four cells, and all of them are hidden by the duo
        // block.
        assertEquals(List(4) { View.GONE }, cells.map { it.visibility })
        val end = root.find<ViewGroup>(R.id.status_bar_end_side_content)
        // The duo block is the view right after the battery; its third child is the percent text.
        val percent = (end.getChildAt(end.indexOfChild(battery) + 1) as ViewGroup).getChildAt(2) as TextView
        assertEquals("57%", percent.text.toString())
        // The dark tint is black at alpha 0x99, which is 153 / 255 or 60 %.
        assertEquals(0x99000000.toInt(), percent.currentTextColor)
    }

    @Test
    fun masterOffRestoresViewsNotificationAreaAndClock() {
        val root = bar("sb_notif_right" to true, "sb_clock_seconds" to true, "sb_duo" to true)
        val notifications = root.find<View>(R.id.notification_icon_area)
        val start = root.find<ViewGroup>(R.id.status_bar_start_side_container)
        val clock = root.find<TextView>(R.id.clock)
        val end = root.find<ViewGroup>(R.id.status_bar_end_side_content)
        // sb_notif_right moves the notification area out of the start container.
        assertNotSame(start, notifications.parent)
        // With seconds the clock has 8 characters, as in 12:34:56; after the restore it has 5, as
        // in 12:34.
        assertEquals(8, clock.text.length)
        // The duo block adds two children to the end side: 4 here and 2 after the restore.
        assertEquals(4, end.childCount)

        // Master off is committed first, then a new layout pass lets the hooks undo their changes.
        prefs.edit().putBoolean("master_enabled", false).commit()
        layout(root)
        assertSame(start, notifications.parent)
        // The notification area goes back into the start container at index 1.
        assertEquals(1, start.indexOfChild(notifications))
        assertEquals(5, clock.text.length)
        val cells = root.find<ViewGroup>(R.id.statusIcons).kids() + root.find<View>(R.id.battery)
        assertEquals(List(4) { View.VISIBLE }, cells.map { it.visibility })
        assertEquals(2, end.childCount)
    }

    /** Writes the settings (master and status bar on), builds the status bar and lays it out. */
    private fun bar(vararg settings: Pair<String, Any>): View {
        val framework = framework
        // clear wipes the keys a previous test left, then turns on the master and status bar
        // switches.
        val edit = prefs.edit().clear().putBoolean("master_enabled", true).putBoolean("sb_enable", true)
        // A String value is stored as a string, and any other value is cast to Boolean, so a value
        // of another type fails here.
        settings.forEach { (k, v) -> if (v is String) edit.putString(k, v) else edit.putBoolean(k, v as Boolean) }
        edit.commit()
        val fragment = CollapsedStatusBarFragment()
        // Built directly with no container; only onViewCreated below goes through the framework.
        val root = fragment.onCreateView(LayoutInflater.from(app), null, null)
        // Invoked through the framework so the hooks on onViewCreated run on this root.
        framework.invoke(CollapsedStatusBarFragment::class.java.getMethod("onViewCreated", View::class.java, Bundle::class.java), fragment, root, null)
        layout(root)
        return root
    }

    private fun layout(root: View) {
        // Marks statusIcons for layout, so the same-size pass below still lays it out again and
        // its layout hooks run.
        root.find<View>(R.id.statusIcons).requestLayout()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 80)
        // Runs work the hooks posted during layout before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fails at once when the id is missing, instead of returning null.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun ViewGroup.kids() = List(childCount) { getChildAt(it) }

    companion object {
        /** LSPosed loads the entry into SystemUI once per process; SystemUI's onCreate installs the hooks. */
        private val framework: Framework by lazy {
            Framework.start().also {
                val loader = StatusBarHookTest::class.java.classLoader!!
                it.loadModule(loader, ModuleMain.SYSTEMUI)
                it.packageLoaded(ModuleMain.SYSTEMUI, loader)
                // onCreate runs through the framework on a fresh SystemUIApplication, which is
                // where the hooks get installed.
                it.invoke(SystemUIApplication::class.java.getDeclaredMethod("onCreate"), SystemUIApplication())
            }
        }
    }
}
