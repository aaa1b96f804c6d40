/*
 * Stand-in for ColorOS SystemUI's tile icon background drawable: fills its bounds with the tile's
 * state colour. QsSurfaceHook hooks draw(Canvas); the host's background pass reaches it through
 * the stand-in framework.
 */
package com.oplus.systemui.qs.base.res.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import org.lsposed.standin.HostDrawable;

public class TileTransitionDrawable extends HostDrawable {
    public TileTransitionDrawable() {
        super(0);
        paint.setColor(Color.rgb(0x33, 0x7A, 0xFF));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }
}
