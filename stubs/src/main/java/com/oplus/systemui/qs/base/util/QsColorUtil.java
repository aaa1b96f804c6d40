/*
 * Stand-in for ColorOS SystemUI's QsColorUtil: the control centre's colour state (0 light
 * background, 1 dark, 2 none) and whether a colour needs light text; static, each call runs
 * through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplus.systemui.qs.base.util;

import android.content.Context;
import android.graphics.Color;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;

public final class QsColorUtil {
    private static final Method SET_STATE = HostCall.method(QsColorUtil.class, "setQsColorState", int.class);
    private static final Method NEED_LIGHT = HostCall.method(QsColorUtil.class, "isTextNeedUseLightColorWhenLight", Context.class, int.class);
    private static volatile int sQsColorState = 2;

    private QsColorUtil() {
    }

    public static int getQsColorState() {
        return sQsColorState;
    }

    public static void setQsColorState(int state) {
        if (HostCall.route(SET_STATE, null, state)) return;
        sQsColorState = state;
    }

    public static boolean isTextNeedUseLightColorWhenLight(Context context, int color) {
        Object routed = HostCall.result(NEED_LIGHT, null, context, color);
        if (routed != HostCall.BODY) return (Boolean) routed;
        return Color.luminance(color) < 0.5f;
    }
}
