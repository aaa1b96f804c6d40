/*
 * Exercises, in SystemUI, the hook specs mounted by BlurDrawHook's install. Each test calls the
 * hooked class directly and checks pixels, the screenRegionMap registry, log output or field
 * values. Region specs record drawn bounds. Glass specs paint the shader over a captured backdrop.
 * User specs given to bootSystemUi replace factory specs that share an id. A forced blur type arms
 * a one-shot heads-up probe. Text forced to white is restored when glass goes away. suppressField
 * clears a field only while the call runs.
 */
package com.alvidex.liquidglass.hook

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.TextView
import android.window.ScreenCaptureInternal
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.renderOnHardware
import com.oplus.posteffect.drawable.BaseDrawable
import com.oplus.systemui.notification.headsup.windowframe.HeadsUpContainerWindow
import com.oplus.systemui.notification.lockscreen.capsule.CapsuleEarView
import com.oplusos.systemui.common.blurability.ViewBlurProxy
import com.oplusos.systemui.common.blurability.drawable.AutoBlurDrawable
import com.oplusos.systemui.common.blurability.drawable.MaskBlurDrawable
import com.oplusos.systemui.common.blurability.platformblur.PlatformBlurDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.lang.ref.Reference

/** The declared hook specs mounted by BlurDrawHook's install, run on the ColorOS stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpecGlassTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun regionSpecPutsTheDrawnBoundsIntoTheRegistry() {
        bootSystemUi()
        // A 100×50 capsule ear; drawing it once is enough for its region spec to register the
        // bounds.
        val ear = CapsuleEarView(ctx).apply { layout(0, 0, 100, 50) }
        ear.draw(Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)))
        // Exactly one entry may exist after a single draw.
        val e = BlurDrawHook.screenRegionMap.values.single()
        assertEquals(RectF(0f, 0f, 100f, 50f), e.region)
        assertEquals("seedling.capsuleEarMap", e.sourceTag)
        // 胶囊钳位：短边一半
        assertEquals(25f, e.cornerRadius)
    }

    @Test
    fun glassSpecDrawsTheShaderOverTheCapturedBackdrop() {
        bootSystemUi()
        // Red and blue stripes, each 8 px wide, so any blur or refraction changes most pixels
        // inside the glass.
        val stripes = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        for (x in 0 until 200 step 8) {
            paint.color = if ((x / 8) % 2 == 0) Color.rgb(200, 40, 40) else Color.rgb(30, 60, 220)
            Canvas(stripes).drawRect(x.toFloat(), 0f, x + 8f, 160f, paint)
        }
        // Glass bounds (40,30) to (160,130) inside the 200×160 host, leaving a margin on every
        // side for the unchanged-pixel check.
        val glass = BaseDrawable().apply { setBounds(40, 30, 160, 130) }
        val host = object : View(ctx) {
            override fun onDraw(canvas: Canvas) {
                canvas.drawBitmap(stripes, 0f, 0f, null)
                glass.draw(canvas)
            }
        }.apply { layout(0, 0, 200, 160) }
        glass.callback = host
        // The host is its own capture source, so the backdrop the glass sees is the stripes.
        ScreenCaptureInternal.screen = host
        val out = renderOnHardware(200, 160) { host.draw(it) }
        val region = RectF(40f, 30f, 160f, 130f)
        var inside = 0
        var changed = 0
        // Each pixel is tested at its centre (x + 0.5, y + 0.5). Every pixel outside the region
        // must match the stripes exactly.
        for (y in 0 until 160) for (x in 0 until 200) {
            val same = out.getPixel(x, y) == stripes.getPixel(x, y)
            if (region.contains(x + 0.5f, y + 0.5f)) { inside++; if (!same) changed++ } else assertTrue("outside ($x,$y)", same)
        }
        // The region holds 120 × 100 = 12000 pixels, so more than 9600 of them must differ.
        assertTrue("changed $changed of $inside", changed > inside * 8 / 10)
        // The entry records which render leg drew it; the shader leg must have been used.
        assertEquals("drawBlurShader", BlurDrawHook.screenRegionMap.values.single().renderLeg)
    }

    @Test
    fun userSpecReplacesTheFactoryOneAndAThrowingEffectLetsTheHostDraw() {
        // Builds one spec JSON that matches draw(Canvas) on the given class, with the given effect
        // type.
        fun spec(id: String, cls: Class<*>, type: String) = """{"id":"$id","match":{"className":"${cls.name}",
            "methodName":"draw","params":["android.graphics.Canvas"]},"channel":{"type":"t"},"effect":{"type":"$type"}}"""
        // 同 id 的用户 spec 整条替换出厂的：遮罩改为跳过绘制；自动模糊改用读 View 参数的效果（拿到 Canvas 即抛）
        bootSystemUi(userHookSpecs = "[${spec("cc.maskBlurMap", MaskBlurDrawable::class.java, "suppressReturn")}," +
            "${spec("autoBlur.map", AutoBlurDrawable::class.java, "registerCapsuleBgRegion")}]")
        val host = View(ctx).apply { layout(0, 0, 10, 10) }
        val bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        // With suppressReturn the mask drawable's draw never runs, so the bitmap stays 0.
        MaskBlurDrawable().apply { setBounds(0, 0, 10, 10); callback = host }.draw(Canvas(bmp))
        assertEquals(0, bmp.getPixel(5, 5))
        AutoBlurDrawable().apply { setBounds(0, 0, 10, 10); callback = host }.draw(Canvas(bmp))
        // The effect failed, so the original draw ran and painted the pixel.
        assertNotEquals(0, bmp.getPixel(5, 5))
        // The failing effect registered no region.
        assertTrue(BlurDrawHook.screenRegionMap.isEmpty())
        // The failure is logged under the LSPosed-standin tag with the ClassCastException
        // attached.
        assertTrue(ShadowLog.getLogsForTag("LSPosed-standin").any { it.throwable is ClassCastException })
    }

    @Test
    fun forcedBlurTypeArmsTheProbeThatBypassesTheHeadsUpCheckOnce() {
        bootSystemUi()
        val view = View(ctx)
        val proxy = ViewBlurProxy(view)
        val window = HeadsUpContainerWindow().apply { mHeadsUpViews.add(view) }
        // A request for the dynamic type ends up as the platform static type.
        proxy.setBlurType(ViewBlurProxy.BLUR_TYPE_DYNAMIC)
        assertEquals(ViewBlurProxy.BLUR_TYPE_PLATFORM_STATIC, proxy.mBlurType)
        // The first check after arming returns false even though the view is in mHeadsUpViews; the
        // second returns true, so the bypass happens only once.
        assertFalse(window.isHeadsUpView(view))
        assertTrue(window.isHeadsUpView(view))
    }

    @Test
    fun forcedWhiteTextOverGlassIsRestoredWhenPowerSaveTurnsOnOrTheMasterSwitchGoesOff() {
        val framework = bootSystemUi("text_force_white")
        // The registry holds its hosts weakly: keep this one alive for the whole test.
        val host = View(ctx)
        // A 400×400 glass region that covers the whole 200×300 text view.
        BlurDrawHook.registerRegion(host, RectF(0f, 0f, 400f, 400f), 0f, "test", "test")
        val tv = TextView(ctx).apply { layout(0, 0, 200, 300) }
        val setTextColor = TextView::class.java.getMethod("setTextColor", Int::class.javaPrimitiveType)
        // Black set through the hook is turned into white because the text lies over glass.
        framework.invoke(setTextColor, tv, Color.BLACK)
        assertEquals(Color.WHITE, tv.currentTextColor)
        val power = shadowOf(ctx.getSystemService(PowerManager::class.java))
        power.setIsPowerSaveMode(true)
        ctx.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        // Power save on puts back the black the caller asked for.
        assertEquals(Color.BLACK, tv.currentTextColor)

        power.setIsPowerSaveMode(false)
        ctx.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        // Power save is off again, so setting black once more forces it white.
        framework.invoke(setTextColor, tv, Color.BLACK)
        assertEquals(Color.WHITE, tv.currentTextColor)
        // Turning the master switch off restores black at once, with no looper drain.
        framework.getRemotePreferences(Prefs.GROUP).edit().putBoolean("master_enabled", false).commit()
        assertEquals(Color.BLACK, tv.currentTextColor)
        // With the master switch off, a new colour passes through unchanged.
        framework.invoke(setTextColor, tv, Color.BLUE)
        assertEquals(Color.BLUE, tv.currentTextColor)
        Reference.reachabilityFence(host)
    }

    /** A host whose method body sets its own int field. */
    class Level { @JvmField var mLevel = 0; fun rise() { mLevel = 7 } }

    @Test
    fun suppressedFieldIsBackToItsValueAfterTheCall() {
        // User spec that suppresses Level.mLevel around rise(). mLevel starts at 0, so the rule
        // checked at the end applies to it.
        val framework = bootSystemUi(userHookSpecs = """[{"id":"t.level","match":{"className":"${Level::class.java.name}",
            "methodName":"rise"},"channel":{"type":"t"},"effect":{"type":"suppressField"},"suppress":{"fields":[{"name":"mLevel"}]}}]""")
        // PlatformBlurDrawable is covered by a factory suppressField spec on mMaskColor.
        val d = PlatformBlurDrawable().apply { setBounds(0, 0, 10, 10) }
        val bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        d.draw(Canvas(bmp))
        // 绘制期间遮罩色为 0（什么也没画），返回后还原
        assertEquals(0, bmp.getPixel(5, 5))
        assertEquals(0x66FFFFFF, d.mMaskColor)
        // 真值为 0 的字段不抑制、不还原：方法体写下的新值留下
        val level = Level().also { framework.invoke(Level::class.java.getMethod("rise"), it) }
        assertEquals(7, level.mLevel)
    }
}
