/*
 * Robolectric tests of LauncherHook in the launcher process, with native graphics so shaders can
 * render. bootLauncher sets the switches, loads the module and delivers package loading. Cards
 * then reach the hook through a hooked CardBackgroundBlurManager.addCard. A card that already has
 * a size gets its inner wrapper's bounds registered as a glass region. A card with no size waits
 * in pendingCardViews until its first layout. The tests check the result through debugSnapshot, a
 * hardware-rendered frame, power-save redraws, the installed launcher version and the debug
 * overlay's list.
 */
package com.alvidex.liquidglass.hook

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.window.ScreenCaptureInternal
import com.alvidex.liquidglass.ModuleMain
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.debug.DebugOverlay
import com.alvidex.liquidglass.renderOnHardware
import com.android.launcher3.card.CardBackgroundBlurManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.lsposed.standin.RemotePreferences
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherHookTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set by bootLauncher; each test must call bootLauncher before addCard uses it.
     */
    private lateinit var framework: Framework

    /** The launcher process: prefs written, the module loaded and the launcher's package-loaded delivered. */
    private fun bootLauncher(vararg switches: String) {
        // Detaching the debug overlay first means a new test starts without an overlay left from
        // earlier in the same process.
        DebugOverlay.detach()
        framework = Framework.start()
        // Every named switch is set to true and committed before the module loads, so the module
        // sees them on load.
        RemotePreferences.of(Prefs.GROUP).edit().apply { switches.forEach { putBoolean(it, true) } }.commit()
        val loader = javaClass.classLoader!!
        framework.loadModule(loader, ModuleMain.LAUNCHER)
        framework.packageLoaded(ModuleMain.LAUNCHER, loader)
    }

    /** A desktop card: the host with its inner wrapper inset by 10 px. */
    private fun card(): FrameLayout = FrameLayout(ctx).apply { addView(View(ctx)) }

    /**
     * Puts a 10 px margin on the only child and lays the card out at its exact size. A 160×120
     * card gives a wrapper from (10,10) to (150,110).
     */
    private fun FrameLayout.layoutAt(w: Int, h: Int) {
        (getChildAt(0).layoutParams as FrameLayout.LayoutParams).setMargins(10, 10, 10, 10)
        measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(0, 0, w, h)
    }

    // The desktop holds its cards (the module keeps them weakly).
    private val desktop = ArrayList<View>()

    private fun addCard(card: View) {
        desktop.add(card)
        // Calls addCard through the framework on a fresh manager so the hook sees the card.
        framework.invoke(CardBackgroundBlurManager::class.java.getMethod("addCard", View::class.java), CardBackgroundBlurManager(), card)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun sizedCardGetsItsRegionAndGlass() {
        bootLauncher("card_glass")
        // The view the capture reads as the backdrop, a solid red 200×160, so glass drawn over it
        // has to come out red.
        ScreenCaptureInternal.screen = View(ctx).apply { setBackgroundColor(Color.rgb(200, 40, 40)); layout(0, 0, 200, 160) }
        val card = card().apply { layoutAt(160, 120) }
        addCard(card)
        idle()
        val e = LauncherHook.debugSnapshot().single()
        // A 160×120 card minus 10 px on each side gives [10,10][150,110].
        assertEquals("[10.0,10.0][150.0,110.0]", e.region.toShortString())
        // RuntimeShader needs a hardware canvas.
        val out = renderOnHardware(160, 120) { card.draw(it) }
        // The system blur would paint grey; the glass shows the red wallpaper it captured.
        val px = out.getPixel(80, 60)
        // A grey result would have red close to green; at least 80 more red than green shows the
        // captured red. The hex pixel is the failure message.
        assertTrue(Integer.toHexString(px), Color.red(px) > Color.green(px) + 80)
        assertEquals("glass", LauncherHook.debugSnapshot().single().renderLeg)
    }

    @Test
    fun unsizedCardGetsItsRegionAfterItsFirstLayout() {
        bootLauncher("card_glass")
        val card = card()
        addCard(card)
        // With no size yet, the card gets no region and is parked in pendingCardViews.
        assertTrue(LauncherHook.debugSnapshot().isEmpty() && card in LauncherHook.pendingCardViews)
        // The layout alone, with no looper drain, registers [10,10][90,70] for the 100×80 card and
        // removes it from pendingCardViews.
        card.layoutAt(100, 80)
        assertEquals("[10.0,10.0][90.0,70.0]", LauncherHook.debugSnapshot().single().region.toShortString())
        assertFalse(card in LauncherHook.pendingCardViews)
    }

    @Test
    fun powerSaveChangeRequeriesAndRedrawsTheCards() {
        bootLauncher("card_glass")
        var redraws = 0
        // Counts invalidate calls so the power-save receiver's redraw can be seen.
        val card = object : FrameLayout(ctx) {
            override fun invalidate() {
                redraws++
                super.invalidate()
            }
        }.apply { addView(View(ctx)); layoutAt(100, 80) }
        addCard(card)
        idle()
        assertFalse(LauncherHook.isPowerSaveGlassOff())
        // The count is taken here, so invalidates from adding the card do not count.
        val before = redraws
        // The broadcast carries no extras, so the hook must query PowerManager; the mode is set
        // before sending.
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        ctx.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        idle()
        assertTrue(LauncherHook.isPowerSaveGlassOff())
        assertTrue(redraws > before)
    }

    @Test
    fun colorOs17LauncherWithoutTheFingerprintedInlineDrawableKeepsItsSystemBlur() {
        // Installs the launcher package with version code 170030012 before booting, so the hook
        // sees this version when it decides what to mount.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = ModuleMain.LAUNCHER
            longVersionCode = 170030012L
        })
        bootLauncher("card_glass")
        // At this version no method named draw gets a hook, while addCard is still hooked.
        assertTrue(framework.hooks().none { it.executable.name == "draw" })
        assertTrue(framework.hooks().any { it.executable.name == "addCard" })
    }

    @Test
    fun overlayListsTheLaunchersGlassElements() {
        // Only enable_logs is on, so the overlay ball is added but card_glass stays off.
        bootLauncher("enable_logs")
        addCard(card().apply { layoutAt(100, 80) })
        idle()
        val wm = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java))
        // The ball is the only window.
        val ball = wm.views.single()
        val now = SystemClock.uptimeMillis()
        // A down and an up at (5,5) with the same timestamp make a tap on the ball, which should
        // open the glass list.
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            ball.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5f, 5f, 0))
        }
        // The glass list is rebuilt at most once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val texts = ArrayList<String>()
        // Walks the whole view tree and collects the text of every TextView.
        fun collect(v: View) {
            if (v is TextView) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        wm.views.forEach(::collect)
        // The entry shows the card's wrapper at 10,10 with size 80×60, which is the 100×80 card
        // minus 10 px on each side.
        assertTrue(texts.toString(), texts.any { it.contains("BaseDrawable 10,10 80×60 [Card] card=CardBackgroundBlurManager") })
    }
}
