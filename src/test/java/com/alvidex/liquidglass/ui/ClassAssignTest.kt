/*
 * Drives the settings activity's class and corner assignment pages against preferences seeded with
 * two detected classes and two presets, then checks what GlassRegistry reads back. Before each
 * test, the shadow clock moves an hour past the previous test so GlassRegistry's cached values are
 * stale. The seed preferences are written, then the activity is built, then GlassRegistry is
 * attached to the same preferences. One test also boots SystemUI on those preferences and draws a
 * tile drawable, so the per-class corner radius can be seen in BlurDrawHook's region map.
 */
package com.alvidex.liquidglass.ui

import android.graphics.Bitmap
import android.graphics.Canvas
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
import com.alvidex.liquidglass.hook.BlurDrawHook
import com.alvidex.liquidglass.hook.bootSystemUi
import com.oplus.systemui.qs.base.res.drawable.MixColorTileDrawable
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
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.lang.ref.Reference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClassAssignTest {
    private lateinit var framework: Framework
    private lateinit var activity: SettingsActivity
    /**
     * These are fully qualified names, matched against the end of each row's class label.
     */
    private val text = TextView::class.java.name
    private val image = ImageView::class.java.name

    companion object {
        // GlassRegistry's 500 ms caches outlive a test; each test's clock starts past the last one's.
        private var clock = 0L
    }

    @Before
    fun start() {
        // This is one hour beyond the previous test, far past the 500 ms cache lifetime.
        clock += 3_600_000L
        ShadowSystemClock.advanceBy(Duration.ofMillis(clock))
        framework = Framework.start()
        // 模块记录到的类与两个预设，如 SystemUI 进程写入的那样。
        Prefs.read(framework).edit()
            .putString("glass_classes", GlassRegistry.encodeClasses(listOf(GlassRegistry.DetectedClass(text, 1), GlassRegistry.DetectedClass(image, 1))))
            .putString("glass_presets", GlassRegistry.encodePresets(listOf(
                GlassRegistry.Preset("a", "A", emptyList(), mapOf("depth" to 3f)),
                GlassRegistry.Preset("b", "B", emptyList(), mapOf("blur_radius" to 20f)))))
            .apply()
        // The activity is built after the seed is written, so its pages list both classes and both
        // presets.
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // GlassRegistry reads through this lambda, from the same framework preferences the pages
        // write to.
        GlassRegistry.attach { Prefs.read(framework) }
    }

    /**
     * Runs main-looper work for up to one second, so posted selection callbacks and page builds
     * complete.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun row(cls: String): View {
        val list = activity.requireViewById<LinearLayout>(R.id.caList)
        // Returns the row whose class label ends with the name, and throws NoSuchElementException
        // if no row matches.
        return (0 until list.childCount).map(list::getChildAt).first { it.findViewById<TextView>(R.id.caClass)?.text?.endsWith(cls) == true }
    }

    /**
     * The selection listener runs from the main looper, so the pick takes effect only after
     * idling.
     */
    private fun pick(spinner: Spinner, position: Int) { spinner.setSelection(position); idle() }

    @Test
    fun classAssignedAloneOrByBatchReachesItsPreset() {
        activity.pushScreen("class_assign"); idle()
        // Row position 2 assigns TextView alone to the second preset, B, as the overrides below
        // show.
        pick(row(text).requireViewById(R.id.caPreset), 2)
        row(image).requireViewById<CheckBox>(R.id.caCheck).performClick()
        // Batch position 1 assigns the checked ImageView row to the first preset, A.
        pick(activity.requireViewById(R.id.caBatchSpinner), 1)

        val presets = GlassRegistry.parsePresets(Prefs.read(framework).getString("glass_presets", null))
        // This is each preset's class list after both picks: A holds ImageView and B holds
        // TextView.
        assertEquals(listOf(listOf(image), listOf(text)), presets.map { it.classes })
        // Ids 1 and 2 are bound to views of those classes, so each id's overrides come from its
        // view class's preset.
        GlassRegistry.bind(1, TextView(activity)); GlassRegistry.bind(2, ImageView(activity))
        assertEquals(mapOf("blur_radius" to 20f), GlassRegistry.overridesFor(1))
        assertEquals(mapOf("depth" to 3f), GlassRegistry.overridesFor(2))
        // After a batch is applied, the batch spinner is back at position 0.
        assertEquals(0, activity.requireViewById<Spinner>(R.id.caBatchSpinner).selectedItemPosition)
    }

    @Test
    fun batchWithNothingCheckedShowsToastAndChangesNothing() {
        // With no row checked, the batch pick shows the zero-count toast and leaves the stored
        // presets string exactly as seeded.
        val before = Prefs.read(framework).getString("glass_presets", null)
        activity.pushScreen("class_assign"); idle()
        pick(activity.requireViewById(R.id.caBatchSpinner), 1)

        assertEquals(activity.getString(R.string.ca_batch_count_zero), ShadowToast.getTextOfLatestToast())
        assertEquals(before, Prefs.read(framework).getString("glass_presets", null))
    }

    /** The corner page's unified radius: 8 px plus [progress], saved with its switch on. */
    private fun unified(progress: Int) {
        // Clicking the config row comes before the seek bar is looked up and saved.
        activity.pushScreen("corner")
        activity.requireViewById<View>(R.id.cornerConfigRow).performClick()
        val seek = activity.requireViewById<SeekBar>(R.id.seekCornerRadius)
        seek.progress = progress
        // Setting progress does not call onStopTrackingTouch, so it is called by hand to save the
        // value as a finished drag would.
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
    }

    @Test
    fun perClassRadiusIsDrawnInSystemUiOverTheUnifiedOne() {
        // SystemUI on the same preferences, having seen the tile class.
        val sysui = bootSystemUi()
        val tile = MixColorTileDrawable::class.java.name
        // Uses commit, so the tile class is stored before the activity rebuilt below reads the
        // class list.
        Prefs.read(sysui).edit().putString("glass_classes", GlassRegistry.encodeClasses(listOf(GlassRegistry.DetectedClass(tile, 1)))).commit()
        // The activity is rebuilt so the corner assignment page lists the tile class just written.
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // This sets the unified radius to 8 + 12 = 20 px, which the per-class value must override.
        unified(12)
        activity.pushScreen("corner_assign"); idle()
        // Picking position 2 on the tile's row opens a dialog, read as the latest one shown, whose
        // first seek bar sets the class's own radius.
        pick(row(tile).requireViewById(R.id.caPreset), 2)
        val box = ShadowDialog.getLatestDialog().window!!.decorView
        val seek = viewsIn(box, SeekBar::class.java).first()
        // Unlike the unified slider, this progress is used as is: the draw below expects 12 times
        // the display density.
        seek.progress = 12
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        // Host sync off: the class's own radius applies.
        viewsIn(box, LgSwitch::class.java)[1].performClick()
        idle()

        // A laid-out 100×100 view is set as the drawable's callback, giving the hooked draw a host
        // view.
        val host = View(activity).apply { layout(0, 0, 100, 100) }
        MixColorTileDrawable().apply { setBounds(0, 0, 100, 100); callback = host }.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
        // BlurDrawHook records exactly one region, and it carries the class's radius, 12 ×
        // density, not the unified 20.
        assertEquals(12 * activity.resources.displayMetrics.density, BlurDrawHook.screenRegionMap.values.single().cornerRadius)
        // Drawable holds its callback weakly, so host is kept reachable until the map has been
        // read.
        Reference.reachabilityFence(host)
    }

    /** The views of [type] in [v]'s tree, in drawing order. */
    private fun <T : View> viewsIn(v: View, type: Class<T>): List<T> =
        if (type.isInstance(v)) listOf(type.cast(v)!!)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viewsIn(g.getChildAt(it), type) } }.orEmpty()

    @Test
    fun unifiedRadiusIsStoredWithItsSwitchOnAndAClassSetToUnifiedFollowsIt() {
        // Progress 10 shows as 18 px: the 8 px base plus 10.
        unified(10)
        assertEquals("18 px", activity.requireViewById<TextView>(R.id.cornerRadiusValue).text.toString())

        activity.pushScreen("corner_assign"); idle()
        row(image).requireViewById<CheckBox>(R.id.caCheck).performClick()
        // Batch position 1 sets the checked ImageView row to follow the unified radius.
        pick(activity.requireViewById(R.id.caBatchSpinner), 1)

        val prefs = Prefs.read(framework)
        // The radius is stored as a float in pixels, and the same save sets the enable flag.
        assertEquals(18f, prefs.getFloat("unified_corner_px", 0f))
        assertTrue(prefs.getBoolean("unified_corner_enable", false))

        // Raising progress to 12 stores 20 px, and a class set to unified follows without being
        // reassigned.
        unified(12)
        idle()
        GlassRegistry.bind(4, ImageView(activity))
        // Id 4's override resolves through ImageView's class to the current unified value, 20.
        assertEquals(20f, GlassRegistry.cornerOverrideFor(4))
        activity.pushScreen("corner_assign"); idle()
        // On reopening the page, the image row still shows position 1, the unified choice.
        assertEquals(1, row(image).requireViewById<Spinner>(R.id.caPreset).selectedItemPosition)
    }
}
