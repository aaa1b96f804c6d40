/*
 * Stand-in for ColorOS SystemUI's com.oplus.systemui.qs.base.res.drawable.MixColorTileDrawable (a QS tile's mixed-colour background): a drawable that paints its
 * material over its bounds; draw(Canvas) runs through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplus.systemui.qs.base.res.drawable;

import android.graphics.Canvas;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;
import org.lsposed.standin.HostDrawable;

public class MixColorTileDrawable extends HostDrawable {
    private static final Method DRAW = HostCall.method(MixColorTileDrawable.class, "draw", Canvas.class);

    @Override
    public void draw(Canvas canvas) {
        if (HostCall.route(DRAW, this, canvas)) return;
        paint.setColor(0xCC3C3C46);
        canvas.drawRoundRect(new android.graphics.RectF(getBounds()), 24f, 24f, paint);
    }
}
