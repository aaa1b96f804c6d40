/*
 * Stand-in for SystemUI's CollapsedStatusBarFragment: builds the collapsed status bar (clock and
 * notification icon area on the start side; status icons with two SIM cells and Wi-Fi, and the
 * battery on the end side) under the ids the module looks up. The host calls onViewCreated, which
 * the module hooks, through org.lsposed.standin.Framework.
 */
package com.android.systemui.statusbar.phone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.systemui.R;
import com.android.systemui.statusbar.phone.StatusIconContainer;
import com.android.systemui.statusbar.pipeline.mobile.ui.view.ModernStatusBarMobileView;
import com.android.systemui.statusbar.pipeline.wifi.ui.view.ModernStatusBarWifiView;
import com.android.systemui.statusbar.policy.Clock;

public class CollapsedStatusBarFragment {
    private View mStatusBar;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        LinearLayout start = group(c, R.id.status_bar_start_side_container);
        Clock clock = new Clock(c);
        clock.setId(R.id.clock);
        start.addView(clock);
        FrameLayout notifications = new FrameLayout(c);
        notifications.setId(R.id.notification_icon_area);
        start.addView(notifications);

        StatusIconContainer icons = new StatusIconContainer(c);
        icons.setId(R.id.statusIcons);
        icons.addView(new ModernStatusBarMobileView(c, "mobile", 1));
        icons.addView(new ModernStatusBarMobileView(c, "mobile", 2));
        icons.addView(new ModernStatusBarWifiView(c, "wifi"));
        TextView battery = new TextView(c);
        battery.setId(R.id.battery);
        battery.setText("100");
        LinearLayout endContent = group(c, R.id.status_bar_end_side_content);
        endContent.addView(icons);
        endContent.addView(battery);
        LinearLayout end = group(c, R.id.status_bar_end_side_container);
        end.addView(endContent);

        LinearLayout contents = group(c, R.id.status_bar_contents);
        contents.addView(start, new LinearLayout.LayoutParams(0, -1, 1f));
        contents.addView(end);
        FrameLayout root = new FrameLayout(c);
        root.addView(contents);
        return root;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        mStatusBar = view;
    }

    private static LinearLayout group(Context c, int id) {
        LinearLayout g = new LinearLayout(c);
        g.setId(id);
        return g;
    }
}
