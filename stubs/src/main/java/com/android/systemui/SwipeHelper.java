/*
 * Stand-in for ColorOS SystemUI's SwipeHelper: the sideways swipe that moves a notification row.
 * Only the gesture ends the hooks route (NotificationMotionContract): dismissChild flies the row
 * out to the side it was dragged to, snapChild springs it back. The host's touch handling calls
 * them; a start or test calls them through org.lsposed.standin.Framework.invoke. A row's own
 * dismiss (its clear button) is ExpandableNotificationRow.performDismiss.
 */
package com.android.systemui;

import android.view.View;

public class SwipeHelper {
    static final long ANIM_MS = 300L;

    public void dismissChild(View view, float velocity, boolean useAccelerateInterpolator) {
        float target = view.getTranslationX() < 0f ? -view.getWidth() : view.getWidth();
        view.animate().translationX(target).setDuration(ANIM_MS).start();
    }

    public void snapChild(View view, float targetLeft, float velocity) {
        view.animate().translationX(targetLeft).setDuration(ANIM_MS).start();
    }
}
