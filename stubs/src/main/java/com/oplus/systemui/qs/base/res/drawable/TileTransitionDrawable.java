/*
 * Stand-in for ColorOS SystemUI's tile icon background drawable: fills its bounds with the tile's
 * state colour. QsSurfaceHook hooks draw(Canvas); the host's background pass reaches it through
 * the stand-in framework.
 */
package com.oplus.systemui.qs.base.res.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class TileTransitionDrawable extends Drawable {
    private final Paint paint = new Paint();

    public TileTransitionDrawable() {
        paint.setColor(Color.rgb(0x33, 0x7A, 0xFF));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
