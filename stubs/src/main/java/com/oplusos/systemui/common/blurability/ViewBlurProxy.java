/*
 * Stand-in for ColorOS SystemUI's ViewBlurProxy: applies a blur type to the view it serves;
 * setBlurType(int) runs through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplusos.systemui.common.blurability;

import android.view.View;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;

public class ViewBlurProxy {
    public static final int BLUR_TYPE_NONE = 0;
    public static final int BLUR_TYPE_DYNAMIC = 1;
    public static final int BLUR_TYPE_PLATFORM_STATIC = 2;
    private static final Method SET_BLUR_TYPE = HostCall.method(ViewBlurProxy.class, "setBlurType", int.class);
    private final View mView;
    public int mBlurType = BLUR_TYPE_NONE;

    public ViewBlurProxy(View view) {
        mView = view;
    }

    public void setBlurType(int type) {
        if (HostCall.route(SET_BLUR_TYPE, this, type)) return;
        mBlurType = type;
        mView.invalidate();
    }
}
