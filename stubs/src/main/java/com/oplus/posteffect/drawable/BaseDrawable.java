/*
 * Stand-in for ColorOS's posteffect BaseDrawable, the glass base: draw → onDrawContent →
 * drawBlurShader, which paints the system blur material over the bounds. Each step runs through
 * the hooks (org.lsposed.standin.HostCall).
 */
package com.oplus.posteffect.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;

public class BaseDrawable extends Drawable {
    private static final Method DRAW = HostCall.method(BaseDrawable.class, "draw", Canvas.class);
    private static final Method ON_DRAW_CONTENT = HostCall.method(BaseDrawable.class, "onDrawContent", Canvas.class);
    private static final Method DRAW_BLUR_SHADER = HostCall.method(BaseDrawable.class, "drawBlurShader", Canvas.class);
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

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

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
