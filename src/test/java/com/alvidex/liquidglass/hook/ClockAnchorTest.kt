/*
 * End-to-end check of the desktop clock anchor. A hooked AppWidgetHostView.onLayout in the
 * launcher broadcasts the clock widget's vertical centre, and DesktopClockAnchorBridge in SystemUI
 * turns it into the home anchor. The one process plays both sides: SystemUI boots first, then the
 * launcher package is loaded into the same framework. The widget is laid out, removed, re-added
 * and scrolled, and each time the anchor's centerY is compared with the widget's centre as a
 * fraction of root height. Last, the sender permission is withdrawn to show that such a broadcast
 * leaves the anchor unchanged.
 */
package com.alvidex.liquidglass.hook

import android.app.Activity
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.alvidex.liquidglass.ModuleMain
import com.alvidex.liquidglass.engine.ClockAnchorMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClockAnchorTest {
    @Test
    fun launcherClockWidgetDrivesHomeAnchorAfterReattachAndScroll() {
        // Boots SystemUI with the alive_aod_handoff switch on; the returned framework also runs
        // the launcher hooks below.
        val framework = bootSystemUi("alive_aod_handoff")
        // The system launcher holds the permission the bridge asks of its senders.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(DesktopClockAnchorBridge.SENDER_PERMISSION)
        // Loads the launcher package with this class loader, so AppWidgetHostView.onLayout gets
        // its hook in this same process.
        framework.packageLoaded(ModuleMain.LAUNCHER, javaClass.classLoader!!)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val page = FrameLayout(activity).also(activity::setContentView)
        // Provider package ClockAnchorMapper.CLOCK_PKG, the package these assertions expect the
        // hook to report as the clock.
        val widget = AppWidgetHostView(activity).apply {
            setAppWidget(1, AppWidgetProviderInfo().apply { provider = ComponentName(ClockAnchorMapper.CLOCK_PKG, "Clock") })
        }
        val int = Int::class.javaPrimitiveType
        // Primitive boolean and int types are needed to match onLayout's declared signature.
        val onLayout = AppWidgetHostView::class.java.getDeclaredMethod("onLayout", Boolean::class.javaPrimitiveType, int, int, int, int)
        val looper = shadowOf(Looper.getMainLooper())
        // The launcher's layout pass reaches the hooked onLayout; the broadcast lands in SystemUI.
        val attachAndLayOut = {
            page.addView(widget, FrameLayout.LayoutParams(200, 100))
            looper.idle()
            framework.invoke(onLayout, widget, true, widget.left, widget.top, widget.right, widget.bottom)
        }
        // Drains the looper so any broadcast is delivered. Returns the anchor's centerY only while
        // the bridge reports the clock visible, and null otherwise.
        val homeCenterY = {
            looper.idle()
            DesktopClockAnchorBridge.anchorOrNull()?.takeIf { DesktopClockAnchorBridge.desktopClockVisible() }?.centerY
        }
        // Widget centre over root height. For example, a widget with screen top 0 and height 100
        // in a root 800 tall gives (0 + 50) / 800 = 0.0625.
        val widgetCenterY = {
            val loc = IntArray(2).also(widget::getLocationOnScreen)
            (loc[1] + widget.height / 2f) / widget.rootView.height
        }

        attachAndLayOut()
        assertEquals(widgetCenterY(), homeCenterY()!!, 1e-4f)
        page.removeView(widget)
        // Removing the widget must hide the clock, so the anchor reads null even though a centre
        // was reported before.
        assertNull(homeCenterY())
        attachAndLayOut()
        // Moves the widget 200 px down without a new layout pass; only the scroll-changed dispatch
        // below lets the hook report the new centre.
        widget.translationY = 200f
        // dispatchOnScrollChanged is not public, so it is called by reflection on the widget's own
        // tree observer.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }
            .invoke(widget.viewTreeObserver)
        assertEquals(widgetCenterY(), homeCenterY()!!, 1e-4f)

        // Another app, without that permission, sends the same broadcast: the home anchor stays.
        shadowOf(app).denyPermissions(DesktopClockAnchorBridge.SENDER_PERMISSION)
        val held = homeCenterY()!!
        // cy 0.9 would move the anchor if the bridge accepted this sender.
        app.sendBroadcast(Intent(DesktopClockProtocol.ACTION).putExtra("visible", true).putExtra("cy", 0.9f))
        assertEquals(held, homeCenterY()!!, 1e-4f)
    }
}
