/*
 * Checks the notification dissolve end to end. A hooked performDismiss marks the row dismissed and
 * hides it. Its snapshot is rendered on a worker thread, and the result adds a Dust drawable to
 * the root's overlay. A clear-all then keeps the stack expanded until the dust has had time to
 * play. The GPU readback shadows let the snapshot render under native graphics. The paused
 * choreographer means frame time moves only when the test advances the looper clock.
 */
package com.alvidex.liquidglass.hook

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewOverlay
import android.widget.FrameLayout
import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow
import com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import standin.device.GpuReadback
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GpuReadback.SurfaceImageShadow::class, GpuReadback.BitmapShadow::class])
class ParticleDissolveHookTest {
    @Test
    fun dismissedRowDissolvesAndClearAllCloseWaitsForTheDust() {
        val framework = bootSystemUi("notification_dissolve_enabled")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The stack starts expanded, so the clear-all below has something to collapse.
        val stack = NotificationStackScrollLayout(activity).apply { setIsExpanded(true) }
        // A white background gives the snapshot visible content to turn into dust.
        val row = ExpandableNotificationRow(activity).apply { setBackgroundColor(Color.WHITE) }
        stack.addView(row, FrameLayout.LayoutParams(300, 120))
        activity.setContentView(stack)
        // Drains the looper once so the activity lays out the stack before frames are paused.
        val looper = shadowOf(Looper.getMainLooper()).apply { idle() }
        // From here frames (and the dust's time) advance only with the clock, one frame at a time.
        ShadowChoreographer.setPaused(true)

        val dismiss = ExpandableNotificationRow::class.java.getDeclaredMethod("performDismiss", Boolean::class.javaPrimitiveType)
        // Calls performDismiss through the framework with false, so the hook runs.
        framework.invoke(dismiss, row, false)
        // The snapshot renders on a worker thread; its result starts the dust on the main looper.
        val until = System.currentTimeMillis() + 20_000
        while (overlayDrawables(row.rootView).isEmpty() && System.currentTimeMillis() < until) {
            // The sleep gives the worker thread real time; idleFor then advances one 16 ms frame
            // and runs the result posted to the main looper.
            Thread.sleep(20)
            looper.idleFor(Duration.ofMillis(16))
        }
        assertTrue(row.isDismissed)
        // The row is dismissed and fully transparent, so only the dust in the overlay shows.
        assertEquals(0f, row.alpha)
        assertTrue(overlayDrawables(row.rootView).single() is ParticleDissolveHook.Api33.Dust)

        stack.clearNotifications(true)
        // Right after clearNotifications the stack is still expanded, because closing waits for
        // the dust.
        assertTrue(stack.isExpanded)
        // After 800 ms of looper time the close has gone through.
        looper.idleFor(Duration.ofMillis(800))
        assertFalse(stack.isExpanded)
    }

    /**
     * Reads the overlay's drawables through the non-public mOverlayViewGroup and mDrawables
     * fields. A null list, before any drawable is added, comes back as empty.
     */
    private fun overlayDrawables(view: View): List<*> {
        val group = ViewOverlay::class.java.getDeclaredField("mOverlayViewGroup").apply { isAccessible = true }.get(view.overlay)
        return group.javaClass.getDeclaredField("mDrawables").apply { isAccessible = true }.get(group) as List<*>? ?: emptyList<Any>()
    }
}
