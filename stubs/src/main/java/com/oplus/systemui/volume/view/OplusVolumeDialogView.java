/*
 * Stand-in for ColorOS SystemUI's volume dialog view: expandPanel() shows the expanded panel;
 * it runs through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplus.systemui.volume.view;

import android.content.Context;
import android.widget.FrameLayout;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;

public class OplusVolumeDialogView extends FrameLayout {
    private static final Method EXPAND_PANEL = HostCall.method(OplusVolumeDialogView.class, "expandPanel");
    public boolean mExpanded;

    public OplusVolumeDialogView(Context context) {
        super(context);
    }

    public void expandPanel() {
        if (HostCall.route(EXPAND_PANEL, this)) return;
        mExpanded = true;
        requestLayout();
    }
}
