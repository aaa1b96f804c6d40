/*
 * Runs the module's app-glass features inside an emulated Gallery process. Each test places views
 * in an activity, turns switches on through shared preferences, and lets a frame pass. It then
 * checks which background render effect the view carries, or asks the module's broadcast agent for
 * a result. The companion keeps the framework, the agent and the clock across tests, so the setup
 * order matters: preferences are reset, time is advanced, and package-loaded is delivered before
 * each test body.
 */
package com.alvidex.liquidglass.hook

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RenderNode
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alvidex.liquidglass.config.GlassElementRegistry
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.debug.AppGlassWorkbench
import com.alvidex.liquidglass.renderOnHardware
import com.oplus.gallery.basebiz.widget.BlurButtonWrapperView
import com.oplus.view.OplusViewBackgroundRenderEffect
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lsposed.standin.Framework
import org.lsposed.standin.RemotePreferences
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * App glass in the Gallery process, through the entry on the stand-ins. The
 * module's objects keep their hooks and receiver for the process, so this class gets a sandbox of
 * its own (an instrumented package no other class names) and loads the module once; each test
 * delivers package-loaded again, as a new start of the host, and moves the clock past the throttles.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.alvidex.liquidglass.apptest"])
class AppGlassTest {
    /**
     * A plain container that counts how often its own onDraw body runs, so the test can see
     * whether the host's drawing was skipped.
     */
    class Card(ctx: Context) : FrameLayout(ctx) {
        var draws = 0
        override fun onDraw(canvas: Canvas) { draws++ }
    }

    /**
     * Companion fields live for the whole test class, which lets the module load once and lets
     * later tests reuse the same receiver.
     */
    companion object {
        private const val GALLERY = "com.coloros.gallery3d"
        private const val BALL = "com.alvidex.liquidglass.BALL_"
        private var framework: Framework? = null
        private var agent: BroadcastReceiver? = null
        private var clock = 0L
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        RemotePreferences.resetAll()
        // clock grows by one hour per test, and the shadow clock is moved forward by the whole
        // value: 1 h, then 2 h, then 3 h.
        clock += 3_600_000L
        ShadowSystemClock.advanceBy(Duration.ofMillis(clock))
        val loader = javaClass.classLoader!!
        // The module is loaded only on the first run. Every test still delivers package-loaded.
        val f = framework ?: Framework.start().also { it.loadModule(loader, GALLERY); framework = it }
        f.packageLoaded(GALLERY, loader)
        // single() fails if the module registered no receiver for the scan action, or more than
        // one.
        agent = agent ?: shadowOf(app).getReceiversForIntent(Intent(BALL + "SCAN_REQUEST")).single()
    }

    /**
     * commit writes the switch synchronously, so the next frame reads it.
     */
    private fun pref(key: String, on: Boolean) = RemotePreferences.of(Prefs.GROUP).edit().putBoolean(key, on).commit()

    private fun settle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The host's next frame for [v], once the switches' 500 ms caches have passed. */
    private fun frame(v: View) {
        settle(1000)
        // Fires the pre-draw listeners, which is where the view's effect is swapped.
        v.viewTreeObserver.dispatchOnPreDraw()
    }

    private fun bgEffect(v: View) = OplusViewBackgroundRenderEffect.getBackgroundRenderEffect(v)

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Adds the view with a fixed pixel size, so width and height are known once laid out.
     */
    private fun <V : View> Activity.hold(v: V, w: Int, h: Int): V = v.also { addContentView(it, ViewGroup.LayoutParams(w, h)) }

    /** The activity's onResume, run through the hooks as the host would. */
    private fun resume(act: Activity) {
        // Calls onResume through the hooks, not directly, so the module's hook code runs.
        framework!!.invoke(Activity::class.java.getDeclaredMethod("onResume"), act)
        settle()
    }

    /** A request from the module app, handed over with its sender as the system does. */
    private fun request(name: String, vararg extras: Pair<String, Int>): Intent {
        val intent = Intent(BALL + name + "_REQUEST").apply { extras.forEach { (k, v) -> putExtra(k, v) } }
        // Gives the receiver a pending result carrying the module app's package as sender, which
        // onReceive needs when it answers asynchronously.
        agent!!.pendingResult = BroadcastReceiver.PendingResult(
            0, null, null, 1, false, false, false, null, 0, 0, 10_000, "com.alvidex.liquidglass")
        agent!!.onReceive(app, intent)
        settle()
        // Takes the latest matching _RESULT broadcast and throws if none was sent.
        return shadowOf(app).broadcastIntents.last { it.action == BALL + name + "_RESULT" }
    }

    private fun freeze(v: View): Intent {
        val loc = IntArray(2).also { v.getLocationOnScreen(it) }
        // The request carries the view's screen box, which the agent uses to pick the element to
        // freeze.
        return request("FREEZE", "x" to loc[0], "y" to loc[1], "w" to v.width, "h" to v.height)
    }

    /** The backdrop shader's effect over a striped backdrop, on a hardware canvas as RuntimeShader needs. */
    private fun glass(w: Int, h: Int, corner: Float, conic: Boolean) = renderOnHardware(w, h) { canvas ->
        val node = RenderNode("glass").apply { setPosition(0, 0, w, h) }
        // The effect is set on the node, so it processes the node's own recorded content.
        node.setRenderEffect(AppGlassBackdropShader.createEffect(w, h, corner, conic))
        val c = node.beginRecording()
        c.drawColor(Color.rgb(200, 40, 40))
        val blue = Paint().apply { color = Color.rgb(30, 60, 220) }
        // Blue stripes 4 px wide every 8 px over red make any distortion by the shader show up in
        // the pixels.
        for (x in 0 until w step 8) c.drawRect(x.toFloat(), 0f, x + 4f, h.toFloat(), blue)
        node.endRecording()
        canvas.drawRenderNode(node)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun conicCornerPastAThirdOfTheShortSideDrawsTheCapsule() {
        // Short side 80: 1.5 × 30 passes half of it, so the conic corner falls back as 40 does.
        assertTrue(glass(200, 80, 30f, true).sameAs(glass(200, 80, 40f, true)))
    }

    /**
     * Corners larger than the capsule radius must give the same pixels as the capsule itself.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cornerPastHalfTheShortSideDrawsTheCapsule() {
        // The short side is 80, so half of it is 40. Corner 60 exceeds that and renders like 40.
        assertTrue(glass(200, 80, 60f, false).sameAs(glass(200, 80, 40f, false)))
    }

    @Test
    fun buttonGlassReplacesHostBlurUntilSwitchedOff() {
        pref("gallery_glass_enable", true)
        val act = activity()
        val button = act.hold(BlurButtonWrapperView(act), 200, 80)
        // The host view installs its own blur effect first. This is the value the test expects to
        // get back later.
        val hostBlur = bgEffect(button)
        assertNotNull(hostBlur)
        frame(button)
        val glass = bgEffect(button)
        assertNotNull(glass)
        assertNotSame(hostBlur, glass)
        // A later blur call by the host must not replace the glass effect.
        button.applyBlur()
        assertSame(glass, bgEffect(button))
        pref("gallery_glass_enable", false)
        frame(button)
        // Switching off restores the very same host object, not a new one.
        assertSame(hostBlur, bgEffect(button))
    }

    @Test
    fun frozenElementGetsPageGlassSizedToTheView() {
        pref("element_glass_enable", true)
        val act = activity()
        val card = act.hold(Card(act), 200, 120)
        resume(act)
        // Freezing stores the card as an element, so the next frame gives it page glass.
        freeze(card)
        frame(card)
        val glass = bgEffect(card)
        assertNotNull(glass)
        // The resized view needs a new effect, since the glass is sized to the view.
        card.layoutParams = FrameLayout.LayoutParams(230, 140)
        frame(card)
        assertEquals(230, card.width)
        assertNotNull(bgEffect(card))
        assertNotSame(glass, bgEffect(card))
    }

    @Test
    fun fullSuppressionSkipsTheHostOnDraw() {
        pref("element_glass_enable", true)
        // The entry matches Card by class name and asks for full suppression through a draw hook.
        RemotePreferences.of(Prefs.GROUP).edit().putString("glass_elements_json",
            """{"entries":[{"anchorClassName":"${Card::class.java.name}","mountType":"DRAW_HOOK","suppressMode":"FULL"}]}""").commit()
        val act = activity()
        val card = act.hold(Card(act), 200, 120)
        resume(act)
        frame(card)
        assertNotNull(bgEffect(card))
        // Framework.call runs onDraw through the hooks. A count of 0 shows that the original body
        // was skipped.
        Framework.call(Card::class.java.getDeclaredMethod("onDraw", Canvas::class.java), card, Canvas())
        assertEquals(0, card.draws)
    }

    /** An element that another process (the settings app) stores reaches a view this process already matched. */
    @Test
    fun elementStoredElsewhereReachesAMatchedView() {
        pref("element_glass_enable", true)
        val act = activity()
        val card = act.hold(Card(act), 200, 120)
        resume(act)
        frame(card)
        // No stored entry matches Card yet, so there is no effect.
        assertNull(bgEffect(card))
        RemotePreferences.of(Prefs.GROUP).edit().putString("glass_elements_json",
            """{"entries":[{"anchorClassName":"${Card::class.java.name}"}]}""").commit()
        // The activity is resumed again after the entry is stored, and the effect then appears on
        // the view that was already matched.
        resume(act)
        frame(card)
        assertNotNull(bgEffect(card))
    }

    @Test
    fun agentAnswersScanAndFreeze() {
        val act = activity()
        val card = act.hold(Card(act), 200, 120)
        resume(act)
        val items = JSONArray(request("SCAN").getStringExtra("items"))
        // Exactly one scanned item must have Card's class name.
        val box = (0 until items.length()).map { items.getJSONObject(it) }.single { it.getString("cls") == Card::class.java.name }
        assertEquals(listOf(200, 120), listOf(box.getInt("w"), box.getInt("h")))
        val loc = IntArray(2).also { card.getLocationOnScreen(it) }
        val result = freeze(card)
        assertTrue(result.getBooleanExtra("ok", false))
        // The result echoes the frozen box as gx, gy, gw and gh. The -1 default marks a missing
        // extra.
        assertEquals(listOf(loc[0], loc[1], 200, 120), listOf("gx", "gy", "gw", "gh").map { result.getIntExtra(it, -1) })
        // Freezing also persists the element, so the registry lists Card's class.
        assertTrue(GlassElementRegistry.load().any { it.anchorClassName == Card::class.java.name })
    }

    @Test
    fun agentAnswersTreeAndList() {
        val act = activity()
        act.hold(Card(act), 200, 120)
        resume(act)
        val tree = request("TOOL_TREE")
        assertTrue(tree.getBooleanExtra("ok", false))
        assertTrue(tree.getStringExtra("text")!!.contains("Card"))
        settle(1000)
        val list = request("TOOL_LIST")
        assertTrue(list.getBooleanExtra("ok", false))
        // The list includes the built-in element with this label, even though no such view is on
        // screen.
        assertTrue(list.getStringExtra("text")!!.contains("相册按钮背板"))
    }

    @Test
    fun workbenchHandleJoinsTheResumedActivity() {
        pref("element_glass_enable", true)
        val act = activity()
        resume(act)
        // After resume, the workbench layer is attached directly to the activity's decor view.
        assertSame(act.window.decorView, AppGlassWorkbench.layerView()?.parent)
    }
}
