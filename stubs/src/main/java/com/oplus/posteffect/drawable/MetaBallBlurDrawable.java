/*
 * Stand-in for ColorOS's posteffect MetaBallBlurDrawable (the notification bulb ball): a
 * BaseDrawable whose meta colour tints it; setMetaColor runs through the hooks
 * (org.lsposed.standin.HostCall).
 */
package com.oplus.posteffect.drawable;

import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;

public class MetaBallBlurDrawable extends BaseDrawable {
    private static final Method SET_META_COLOR = HostCall.method(MetaBallBlurDrawable.class, "setMetaColor", int.class);
    public int mMetaColor;

    public void setMetaColor(int color) {
        if (HostCall.route(SET_META_COLOR, this, color)) return;
        mMetaColor = color;
        invalidateSelf();
    }
}
