/*
 * Defers blur-region registration for a launcher card until its first layout gives it a size, then
 * detaches itself so the work runs at most once.
 */
package com.alvidex.liquidglass.hook

import android.view.View
import com.alvidex.liquidglass.log.Lg

/**
 * 桌面卡片首次布局后才有宽高，延迟注册区域；触发一次后即移除监听。
 */
class CardRegionLayoutListener : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        l: Int,
        t: Int,
        r: Int,
        b: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removed first, along with the pending entry, so the listener never fires again even when
        // the size is still zero or registration throws.
        v.removeOnLayoutChangeListener(this)
        LauncherHook.pendingCardViews.remove(v)
        if (v.width <= 0 || v.height <= 0) return
        try {
            // A null inner wrapper skips registration; otherwise the card's corner radius and
            // current background go with it.
            val wrap = LauncherHook.resolveCardInner(v) ?: return
            LauncherHook.registerBlurRegion(
                wrap,
                v,
                LauncherHook.readCardCornerPx(v),
                "Card",
                "com.android.launcher3.card.CardBackgroundBlurManager",
                v.background,
            )
        } catch (t: Throwable) {
            Lg.e("LiquidGlass", "launcher card: deferred map failed", t)
        }
    }
}
