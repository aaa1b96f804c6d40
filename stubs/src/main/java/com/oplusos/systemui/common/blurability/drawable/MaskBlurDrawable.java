/*
 * Stand-in for ColorOS SystemUI's com.oplusos.systemui.common.blurability.drawable.MaskBlurDrawable (the swipe menu's blur background): a drawable that paints its
 * material over its bounds; draw(Canvas) runs through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplusos.systemui.common.blurability.drawable;

import android.graphics.Canvas;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;
import org.lsposed.standin.HostDrawable;

public class MaskBlurDrawable extends HostDrawable {
    private static final Method DRAW = HostCall.method(MaskBlurDrawable.class, "draw", Canvas.class);

    @Override
    public void draw(Canvas canvas) {
        if (HostCall.route(DRAW, this, canvas)) return;
        paint.setColor(0x99606060);
        canvas.drawRect(getBounds(), paint);
    }
}
