package com.alvidex.liquidglass.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.alvidex.liquidglass.R
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.glass.GlassRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClassAssignTest {
    private lateinit var framework: Framework
    private lateinit var activity: SettingsActivity
    private val text = TextView::class.java.name
    private val image = ImageView::class.java.name

    @Before
    fun start() {
        framework = Framework.start()
        // 模块记录到的类与两个预设，如 SystemUI 进程写入的那样。
        Prefs.read(framework).edit()
            .putString("glass_classes", GlassRegistry.encodeClasses(listOf(GlassRegistry.DetectedClass(text, 1), GlassRegistry.DetectedClass(image, 1))))
            .putString("glass_presets", GlassRegistry.encodePresets(listOf(
                GlassRegistry.Preset("a", "A", emptyList(), mapOf("depth" to 3f)),
                GlassRegistry.Preset("b", "B", emptyList(), mapOf("blur_radius" to 20f)))))
            .apply()
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        GlassRegistry.attach { Prefs.read(framework) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun row(cls: String): View {
        val list = activity.requireViewById<LinearLayout>(R.id.caList)
        return (0 until list.childCount).map(list::getChildAt).first { it.findViewById<TextView>(R.id.caClass)?.text?.endsWith(cls) == true }
    }

    private fun pick(spinner: Spinner, position: Int) { spinner.setSelection(position); idle() }

    @Test
    fun classAssignedAloneOrByBatchReachesItsPreset() {
        activity.pushScreen("class_assign"); idle()
        pick(row(text).requireViewById(R.id.caPreset), 2)
        row(image).requireViewById<CheckBox>(R.id.caCheck).performClick()
        pick(activity.requireViewById(R.id.caBatchSpinner), 1)

        val presets = GlassRegistry.parsePresets(Prefs.read(framework).getString("glass_presets", null))
        assertEquals(listOf(listOf(image), listOf(text)), presets.map { it.classes })
        GlassRegistry.bind(1, TextView(activity)); GlassRegistry.bind(2, ImageView(activity))
        assertEquals(mapOf("blur_radius" to 20f), GlassRegistry.overridesFor(1))
        assertEquals(mapOf("depth" to 3f), GlassRegistry.overridesFor(2))
        assertEquals(0, activity.requireViewById<Spinner>(R.id.caBatchSpinner).selectedItemPosition)
    }

    @Test
    fun batchWithNothingCheckedShowsToastAndChangesNothing() {
        val before = Prefs.read(framework).getString("glass_presets", null)
        activity.pushScreen("class_assign"); idle()
        pick(activity.requireViewById(R.id.caBatchSpinner), 1)

        assertEquals(activity.getString(R.string.ca_batch_count_zero), ShadowToast.getTextOfLatestToast())
        assertEquals(before, Prefs.read(framework).getString("glass_presets", null))
    }

    @Test
    fun perClassRadiusIsReadBackByTheCornerLookup() {
        activity.pushScreen("corner_assign"); idle()
        pick(row(text).requireViewById(R.id.caPreset), 2)
        val seek = seekIn(ShadowDialog.getLatestDialog().window!!.decorView)!!
        seek.progress = 12
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)

        GlassRegistry.bind(3, TextView(activity))
        assertEquals(12 * activity.resources.displayMetrics.density, GlassRegistry.cornerOverrideFor(3))
    }

    private fun seekIn(v: View?): SeekBar? =
        v as? SeekBar ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { seekIn(g.getChildAt(it)) } }

    @Test
    fun unifiedRadiusIsStoredWithItsSwitchOnAndAssignable() {
        activity.pushScreen("corner")
        activity.requireViewById<View>(R.id.cornerConfigRow).performClick()
        val seek = activity.requireViewById<SeekBar>(R.id.seekCornerRadius)
        seek.progress = 10
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        assertEquals("18 px", activity.requireViewById<TextView>(R.id.cornerRadiusValue).text.toString())

        activity.pushScreen("corner_assign"); idle()
        row(image).requireViewById<CheckBox>(R.id.caCheck).performClick()
        pick(activity.requireViewById(R.id.caBatchSpinner), 1)

        val prefs = Prefs.read(framework)
        assertEquals(18f, prefs.getFloat("unified_corner_px", 0f))
        assertTrue(prefs.getBoolean("unified_corner_enable", false))
        assertEquals(mapOf(image to 18f), GlassRegistry.parseCornerOverrides(prefs.getString("glass_corner_overrides", null)))
    }
}
