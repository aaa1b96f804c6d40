/*
 * Stand-in for ColorOS SystemUI's com.oplus.systemui.media.controls.ui.OplusMediaCarouselView (the media controls carousel): a view that paints its capsule
 * background in onDraw, which the view's draw reaches through the hooks
 * (org.lsposed.standin.HostCall).
 */
package com.oplus.systemui.media.controls.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;

public class OplusMediaCarouselView extends View {
    private static final Method ON_DRAW = HostCall.method(OplusMediaCarouselView.class, "onDraw", Canvas.class);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OplusMediaCarouselView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (HostCall.route(ON_DRAW, this, canvas)) return;
        paint.setColor(0xCC303030);
        float r = getHeight() / 2f;
        canvas.drawRoundRect(0f, 0f, getWidth(), getHeight(), r, r, paint);
    }
}
