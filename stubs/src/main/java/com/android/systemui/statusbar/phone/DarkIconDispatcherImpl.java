/*
 * Stand-in for SystemUI's DarkIconDispatcherImpl: holds the status-bar icon tint for the current
 * dark intensity (0 light icons on a dark bar, 1 dark icons on a light bar). The module hooks its
 * constructor and reads mIconTint.
 */
package com.android.systemui.statusbar.phone;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Color;

public class DarkIconDispatcherImpl {
    private static final int LIGHT_MODE_ICON_COLOR = Color.WHITE;
    private static final int DARK_MODE_ICON_COLOR = 0x99000000;
    private float mDarkIntensity;
    private int mIconTint = LIGHT_MODE_ICON_COLOR;

    public DarkIconDispatcherImpl(Context context) {
    }

    public void setIconsDarkIntensity(float darkIntensity) {
        mDarkIntensity = darkIntensity;
        mIconTint = (int) ArgbEvaluator.getInstance().evaluate(darkIntensity, LIGHT_MODE_ICON_COLOR, DARK_MODE_ICON_COLOR);
    }
}
