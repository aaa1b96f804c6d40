/*
 * Stand-in for ColorOS SystemUI's com.oplusos.systemui.common.blurability.platformblur.PlatformBlurDrawable (the platform blur with its mask colour): a drawable that paints its
 * material over its bounds; draw(Canvas) runs through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplusos.systemui.common.blurability.platformblur;

import android.graphics.Canvas;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;
import org.lsposed.standin.HostDrawable;

public class PlatformBlurDrawable extends HostDrawable {
    private static final Method DRAW = HostCall.method(PlatformBlurDrawable.class, "draw", Canvas.class);
    /** The mask colour laid over the blur. */
    public int mMaskColor = 0x66FFFFFF;

    @Override
    public void draw(Canvas canvas) {
        if (HostCall.route(DRAW, this, canvas)) return;
        paint.setColor(mMaskColor);
        canvas.drawRect(getBounds(), paint);
    }
}
