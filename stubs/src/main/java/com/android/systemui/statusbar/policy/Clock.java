/*
 * Stand-in for SystemUI's status-bar Clock: a TextView showing the time, with or without
 * seconds (mShowSeconds, setShowSecondsAndUpdate), which the module switches.
 * StatusBarClockAnchorHook hooks onAttachedToWindow, onDetachedFromWindow and
 * updateClockVisibility; the view system calls the first two directly, so a caller that plays the
 * hooked host invokes them through the stand-in framework. On attach the clock updates its
 * visibility through the framework.
 */
package com.android.systemui.statusbar.policy;

import android.content.Context;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.lsposed.standin.Framework;

public class Clock extends TextView {
    private static final Method UPDATE_VISIBILITY;

    static {
        try {
            UPDATE_VISIBILITY = Clock.class.getDeclaredMethod("updateClockVisibility");
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private boolean mShowSeconds;

    public Clock(Context context) {
        super(context);
        updateClock();
    }

    public void setShowSecondsAndUpdate(boolean showSeconds) {
        mShowSeconds = showSeconds;
        updateClock();
    }

    final void updateClock() {
        setText(new SimpleDateFormat(mShowSeconds ? "HH:mm:ss" : "HH:mm", Locale.ROOT).format(new Date()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Framework.call(UPDATE_VISIBILITY, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /** The user never hides the clock here. */
    void updateClockVisibility() {
        setVisibility(VISIBLE);
    }
}
