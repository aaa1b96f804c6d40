/*
 * Stand-in for SystemUI's StatusIconContainer: the row of status icons (slot views). Its onLayout
 * and onViewAdded, which the module hooks, run through org.lsposed.standin.Framework as on a
 * hooked device; the original body is LinearLayout's.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.lsposed.standin.Framework;

import java.lang.reflect.Method;

public class StatusIconContainer extends LinearLayout {
    private boolean inLayout;
    private boolean inAdded;

    public StatusIconContainer(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (inLayout) {
            super.onLayout(changed, l, t, r, b);
            return;
        }
        inLayout = true;
        try {
            Framework.call(method("onLayout", boolean.class, int.class, int.class, int.class, int.class), this, changed, l, t, r, b);
        } finally {
            inLayout = false;
        }
    }

    @Override
    public void onViewAdded(View child) {
        if (inAdded) {
            super.onViewAdded(child);
            return;
        }
        inAdded = true;
        try {
            Framework.call(method("onViewAdded", View.class), this, child);
        } finally {
            inAdded = false;
        }
    }

    private static Method method(String name, Class<?>... params) {
        try {
            return StatusIconContainer.class.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
