/*
 * Stand-in for SystemUI's Wi-Fi cell in the status icon container: slot and the child views the
 * module looks up (Wi-Fi standard label, signal, in/out).
 */
package com.android.systemui.statusbar.pipeline.wifi.ui.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.systemui.R;

public class ModernStatusBarWifiView extends LinearLayout {
    private final String slot;

    public ModernStatusBarWifiView(Context context, String slot) {
        super(context);
        this.slot = slot;
        TextView tech = new TextView(context);
        tech.setId(R.id.wifi_left);
        tech.setText("6");
        addView(tech);
        ImageView signal = new ImageView(context);
        signal.setId(R.id.wifi_signal);
        addView(signal);
        ImageView inout = new ImageView(context);
        inout.setId(R.id.wifi_inout);
        addView(inout);
    }

    public String getSlot() {
        return slot;
    }
}
