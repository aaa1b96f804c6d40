/*
 * Stand-in for SystemUI's notification row. performDismiss (the row's dismiss, e.g. from its clear
 * button) is what ParticleDissolveHook hooks; a caller reaches it through the stand-in framework.
 * Here it only marks the row dismissed: the host removes the row later, after its animation.
 */
package com.android.systemui.statusbar.notification.row;

import android.content.Context;
import android.widget.FrameLayout;

public class ExpandableNotificationRow extends FrameLayout {
    private boolean mDismissed;

    public ExpandableNotificationRow(Context context) {
        super(context);
    }

    public void performDismiss(boolean fromAccessibility) {
        mDismissed = true;
    }

    public boolean isDismissed() {
        return mDismissed;
    }
}
