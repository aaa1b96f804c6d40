/*
 * Stand-in for ColorOS SystemUI's NotificationBackgroundViewExtImp: draws a notification card's
 * background drawable; draw(Canvas, Drawable) runs through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplus.systemui.statusbar.notification.row;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;

public class NotificationBackgroundViewExtImp {
    private static final Method DRAW = HostCall.method(NotificationBackgroundViewExtImp.class, "draw", Canvas.class, Drawable.class);

    public void draw(Canvas canvas, Drawable drawable) {
        if (HostCall.route(DRAW, this, canvas, drawable)) return;
        if (drawable != null) drawable.draw(canvas);
    }
}
