/*
 * Stand-in for ColorOS's posteffect BlendDrawable: a BaseDrawable whose content blends a tint
 * over the blur; onDrawContent runs through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplus.posteffect.drawable;

import android.graphics.Canvas;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;

public class BlendDrawable extends BaseDrawable {
    private static final Method ON_DRAW_CONTENT = HostCall.method(BlendDrawable.class, "onDrawContent", Canvas.class);

    @Override
    public void onDrawContent(Canvas canvas) {
        if (HostCall.route(ON_DRAW_CONTENT, this, canvas)) return;
        drawBlurShader(canvas);
        paint.setColor(0x33FFFFFF);
        canvas.drawRect(getBounds(), paint);
    }
}
