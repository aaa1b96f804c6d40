/*
 * Stand-in for SystemUI's mobile cell (one per SIM) in the status icon container: slot, sub id
 * and the child views the module looks up (signal and network type in mobile_combo_real, roaming,
 * data in/out).
 */
package com.android.systemui.statusbar.pipeline.mobile.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.systemui.R;

public class ModernStatusBarMobileView extends LinearLayout {
    private final String slot;
    private final int subId;

    public ModernStatusBarMobileView(Context context, String slot, int subId) {
        super(context);
        this.slot = slot;
        this.subId = subId;
        FrameLayout combo = new FrameLayout(context);
        combo.setId(R.id.mobile_combo_real);
        combo.addView(text(context, R.id.mobile_signal, "▂▄▆"), new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        combo.addView(text(context, R.id.mobile_type, "5G"), new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        addView(combo);
        addView(text(context, R.id.mobile_roaming, "R"));
        ImageView inout = new ImageView(context);
        inout.setId(R.id.data_inout);
        addView(inout);
    }

    private static TextView text(Context context, int id, String s) {
        TextView v = new TextView(context);
        v.setId(id);
        v.setText(s);
        return v;
    }

    public String getSlot() {
        return slot;
    }

    public int getSubId() {
        return subId;
    }
}
