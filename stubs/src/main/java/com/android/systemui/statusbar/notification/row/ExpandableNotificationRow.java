/*
 * Stand-in for ColorOS SystemUI's notification row view. Its dispatchDraw goes through
 * org.lsposed.standin.Framework, as the hooked host method would, then draws the children.
 * performDismiss (the row's dismiss, e.g. from its clear button) is what ParticleDissolveHook
 * hooks; a caller reaches it through the stand-in framework. Here it only marks the row
 * dismissed: the host removes the row later, after its animation.
 */
package com.android.systemui.statusbar.notification.row;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import org.lsposed.standin.Framework;

public class ExpandableNotificationRow extends FrameLayout {
    private boolean routing;
    private boolean mDismissed;

    public ExpandableNotificationRow(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (routing) {
            super.dispatchDraw(canvas);
            return;
        }
        routing = true;
        try {
            Framework.call(ExpandableNotificationRow.class.getDeclaredMethod("dispatchDraw", Canvas.class), this, canvas);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        } finally {
            routing = false;
        }
    }

    public void performDismiss(boolean fromAccessibility) {
        mDismissed = true;
    }

    public boolean isDismissed() {
        return mDismissed;
    }
}
