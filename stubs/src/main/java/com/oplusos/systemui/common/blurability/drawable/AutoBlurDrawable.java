/*
 * Stand-in for ColorOS SystemUI's com.oplusos.systemui.common.blurability.drawable.AutoBlurDrawable (the blur background of QS tiles): a drawable that paints its
 * material over its bounds; draw(Canvas) runs through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplusos.systemui.common.blurability.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;

public class AutoBlurDrawable extends Drawable {
    private static final Method DRAW = HostCall.method(AutoBlurDrawable.class, "draw", Canvas.class);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void draw(Canvas canvas) {
        if (HostCall.route(DRAW, this, canvas)) return;
        paint.setColor(0x99808080);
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
