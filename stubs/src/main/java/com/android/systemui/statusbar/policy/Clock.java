/*
 * Stand-in for SystemUI's status-bar Clock: a TextView showing the time, with or without
 * seconds (mShowSeconds, setShowSecondsAndUpdate), which the module switches.
 */
package com.android.systemui.statusbar.policy;

import android.content.Context;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Clock extends TextView {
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
}
