/*
 * Robolectric tests that drive SettingsActivity into its AOD screens and check the menu switches,
 * the display page's preview and state bar, the style sheet and saved configs. Each test starts
 * from start(), then clicks views, reads stored keys back through Prefs.read(framework), and
 * compares bitmaps taken with frame(). Time on the paused main looper moves only through idle(),
 * so transitions settle at known points. touch() turns a track position into pixels on the state
 * bar, and the preference writes come before the row click that opens a page.
 */
package com.alvidex.liquidglass.ui.aod

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.alvidex.liquidglass.R
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.engine.SceneState
import com.alvidex.liquidglass.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.lsposed.standin.RemotePreferences
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The AOD screens from the settings start: menu, display page (preview, state bar, sheet) and saved configs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AodScreensTest {
    private lateinit var framework: Framework
    private lateinit var activity: SettingsActivity

    @Before
    fun start() {
        // Started before the activity is built; the tests later read the stored keys back through
        // this instance.
        framework = Framework.start()
        // 帧间隔取 16 ms，过渡动画不会每毫秒重绘一次。
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Every test begins on the AOD menu, so the ids of its rows and switches resolve.
        activity.pushScreen("aod")
    }

    /**
     * requireViewById throws on a missing id, so a missing view fails the test instead of
     * returning null.
     */
    private fun <T : View> view(id: Int): T = activity.requireViewById(id)

    @Test
    fun menuSwitchesStoreTheirKeys() {
        listOf(R.id.aodSwitchWallpaper, R.id.aodSwitchScreen, R.id.aodSwitchLockShow).forEach { view<Switch>(it).performClick() }
        val prefs = Prefs.read(framework)
        // One click per switch, so each assertion passes only if that switch began off and the
        // click stored true.
        listOf("alive_aod_wallpaper", "alive_aod_screen", "alive_aod_lock_show").forEach { assertTrue(it, prefs.getBoolean(it, false)) }
    }

    @Test
    fun stateBarTapMovesToLockAndScrubRendersInBetween() {
        // 风帆的镜头着色器在 Robolectric 里逐像素解释执行，过渡帧极慢：这里用全屏样式。
        RemotePreferences.of(Prefs.GROUP).edit().putString("aod_apply", AodStyleCatalog.ID_FULLSCREEN).apply()
        view<View>(R.id.aodRowDisplay).performClick()
        val bar = view<AodStateBar>(R.id.aodStateBar)
        val preview = view<AodPreviewView>(R.id.aodPreview)
        // 天空图与图标在后台线程加载：等它们交回主线程再取帧。
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("aod-") }.forEach { it.join(5000) }
        idle(100)
        val aod = frame(preview)
        // A down and up at the middle of the track, with no wait between them, is a tap; the
        // asserts below expect it to end on the LOCK scene.
        touch(bar, MotionEvent.ACTION_DOWN, 0.5f)
        touch(bar, MotionEvent.ACTION_UP, 0.5f)
        // 700 ms of frames lets the tap's transition reach its end before the frame is taken.
        idle(700)
        val tapped = frame(preview)
        preview.render(SceneState.LOCK, null, 0f)
        assertTrue(tapped.sameAs(frame(preview)))
        assertFalse(tapped.sameAs(aod))

        touch(bar, MotionEvent.ACTION_DOWN, 0.5f)
        // Holding 330 ms before the move makes this a drag rather than a tap, so the preview stops
        // partway.
        idle(330)
        touch(bar, MotionEvent.ACTION_MOVE, 0.25f)
        val mid = frame(preview)
        preview.render(SceneState.AOD, null, 0f)
        // The scrubbed frame must differ from both ends, AOD and LOCK, so it is an in-between
        // state.
        assertFalse(mid.sameAs(frame(preview)))
        preview.render(SceneState.LOCK, null, 0f)
        assertFalse(mid.sameAs(frame(preview)))
    }

    @Test
    fun sheetListsBuiltInStylesAndPickedOneIsPreviewedAndApplied() {
        view<View>(R.id.aodRowDisplay).performClick()
        view<View>(R.id.aodDockStyle).performClick()
        val labels = texts(sheet().window!!.decorView).map { it.text.toString() }
        assertTrue(labels.containsAll(AodStyleCatalog.styles.map { activity.getString(it.nameRes) }))
        card(activity.getString(R.string.aod_style_starmoon)).performClick()
        assertEquals(AodStyleCatalog.ID_STARMOON, view<AodPreviewView>(R.id.aodPreview).style.id)
        view<View>(R.id.aodApply).performClick()
        assertEquals(AodStyleCatalog.ID_STARMOON, Prefs.read(framework).getString("aod_apply", null))
    }

    @Test
    fun savedConfigAppearsInConfigsListAndSheetRecentRow() {
        RemotePreferences.of(Prefs.GROUP).edit().putString("aod_apply", AodStyleCatalog.ID_TEXT).apply()
        view<View>(R.id.aodRowConfigs).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.aodConfigEmpty).visibility)
        view<View>(R.id.aodConfigAdd).performClick()
        // The index 1 matches the first config added to an empty list.
        val name = activity.getString(R.string.settings_aod_config_new_name, 1)
        val row = view<LinearLayout>(R.id.aodConfigList).getChildAt(0)
        assertEquals(name, row.requireViewById<TextView>(R.id.rowTitle).text.toString())
        assertEquals(activity.getString(R.string.settings_aod_config_based_on, activity.getString(R.string.aod_style_text)),
            row.requireViewById<TextView>(R.id.rowDesc).text.toString())
        assertEquals(View.GONE, view<View>(R.id.aodConfigEmpty).visibility)

        activity.onBackPressed()
        view<View>(R.id.aodRowDisplay).performClick()
        view<View>(R.id.aodDockStyle).performClick()
        card(activity.getString(R.string.aod_style_starmoon)).performClick()
        // Reopening the sheet after the starmoon pick shows the saved config, which must restore
        // its own TEXT style.
        view<View>(R.id.aodDockStyle).performClick()
        card(name).performClick()
        assertEquals(AodStyleCatalog.ID_TEXT, view<AodPreviewView>(R.id.aodPreview).style.id)
    }

    /**
     * idleFor advances the paused main looper's clock and runs whatever falls due, including
     * choreographer frames.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()

    /** A card in the latest sheet, found by its label. */
    private fun card(label: String): View = texts(sheet().window!!.decorView).first { it.text.toString() == label }.parent as View

    /**
     * Depth-first, so labels come in child order.
     */
    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** A touch on the state bar at track position [t] (0 = AOD, 1 = HOME). */
    private fun touch(bar: View, action: Int, t: Float) {
        // A 3 dp inset sits at each end of the track. For example, at density 2 and a 200 px bar,
        // pad is 6 and t = 0.5 gives x = 6 + 0.5 × 188 = 100.
        val pad = 3f * bar.resources.displayMetrics.density
        val now = SystemClock.uptimeMillis()
        MotionEvent.obtain(now, now, action, pad + t * (bar.width - 2 * pad), bar.height / 2f, 0).also {
            bar.dispatchTouchEvent(it)
            it.recycle()
        }
    }

    /**
     * The view must already be laid out, because createBitmap rejects a width or height of 0.
     */
    private fun frame(v: View): Bitmap =
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
}
