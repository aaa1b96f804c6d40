/*
 * Stand-in for ColorOS SystemUI's heads-up HeadsUpContainerWindow: tells whether a view is one of
 * the heads-up views it holds; isHeadsUpView(View) runs through the hooks
 * (org.lsposed.standin.HostCall).
 */
package com.oplus.systemui.notification.headsup.windowframe;

import android.view.View;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.lsposed.standin.HostCall;

public class HeadsUpContainerWindow {
    private static final Method IS_HEADS_UP_VIEW = HostCall.method(HeadsUpContainerWindow.class, "isHeadsUpView", View.class);
    public final List<View> mHeadsUpViews = new ArrayList<>();

    public boolean isHeadsUpView(View view) {
        Object routed = HostCall.result(IS_HEADS_UP_VIEW, this, view);
        if (routed != HostCall.BODY) return (Boolean) routed;
        return view != null && mHeadsUpViews.contains(view);
    }
}
