/*
 * Stand-in for ColorOS SystemUI's NotificationChildrenContainerExtImp: only its nested header mask
 * drawable, which paints the mask colour over a notification group's header; draw(Canvas) runs
 * through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplus.systemui.statusbar.notification.stack;

import android.graphics.Canvas;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;
import org.lsposed.standin.HostDrawable;

public class NotificationChildrenContainerExtImp {
    public static class NotificationHeaderMaskColorDrawable extends HostDrawable {
        private static final Method DRAW = HostCall.method(NotificationHeaderMaskColorDrawable.class, "draw", Canvas.class);

        public NotificationHeaderMaskColorDrawable() {
            super(0);
        }

        @Override
        public void draw(Canvas canvas) {
            if (HostCall.route(DRAW, this, canvas)) return;
            paint.setColor(0xB0202020);
            canvas.drawRect(getBounds(), paint);
        }
    }
}
