/*
 * Stand-in for ColorOS SystemUI's com.oplus.systemui.qs.base.widget.LightStyleStrokeDrawable (a QS tile's light-style stroke): a drawable that paints its
 * material over its bounds; draw(Canvas) runs through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplus.systemui.qs.base.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;
import org.lsposed.standin.HostDrawable;

public class LightStyleStrokeDrawable extends HostDrawable {
    private static final Method DRAW = HostCall.method(LightStyleStrokeDrawable.class, "draw", Canvas.class);

    @Override
    public void draw(Canvas canvas) {
        if (HostCall.route(DRAW, this, canvas)) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x80FFFFFF);
        canvas.drawRoundRect(new android.graphics.RectF(getBounds()), 24f, 24f, paint);
    }
}
