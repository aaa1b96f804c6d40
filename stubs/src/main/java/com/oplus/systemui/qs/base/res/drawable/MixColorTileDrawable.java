/*
 * Stand-in for ColorOS SystemUI's com.oplus.systemui.qs.base.res.drawable.MixColorTileDrawable (a QS tile's mixed-colour background): a drawable that paints its
 * material over its bounds; draw(Canvas) runs through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplus.systemui.qs.base.res.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;

public class MixColorTileDrawable extends Drawable {
    private static final Method DRAW = HostCall.method(MixColorTileDrawable.class, "draw", Canvas.class);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void draw(Canvas canvas) {
        if (HostCall.route(DRAW, this, canvas)) return;
        paint.setColor(0xCC3C3C46);
        canvas.drawRoundRect(new android.graphics.RectF(getBounds()), 24f, 24f, paint);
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
