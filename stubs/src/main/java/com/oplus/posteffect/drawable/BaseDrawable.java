/*
 * Stand-in for ColorOS's posteffect BaseDrawable, the glass base: draw → onDrawContent →
 * drawBlurShader, which paints the system blur material over the bounds. Each step runs through
 * the hooks (org.lsposed.standin.HostCall).
 */
package com.oplus.posteffect.drawable;

import android.graphics.Canvas;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;
import org.lsposed.standin.HostDrawable;

public class BaseDrawable extends HostDrawable {
    private static final Method DRAW = HostCall.method(BaseDrawable.class, "draw", Canvas.class);
    private static final Method ON_DRAW_CONTENT = HostCall.method(BaseDrawable.class, "onDrawContent", Canvas.class);
    private static final Method DRAW_BLUR_SHADER = HostCall.method(BaseDrawable.class, "drawBlurShader", Canvas.class);

    @Override
    public void draw(Canvas canvas) {
        if (HostCall.route(DRAW, this, canvas)) return;
        onDrawContent(canvas);
    }

    public void onDrawContent(Canvas canvas) {
        if (HostCall.route(ON_DRAW_CONTENT, this, canvas)) return;
        drawBlurShader(canvas);
    }

    public void drawBlurShader(Canvas canvas) {
        if (HostCall.route(DRAW_BLUR_SHADER, this, canvas)) return;
        paint.setColor(0x99A0A0A0);
        canvas.drawRect(getBounds(), paint);
    }
}
