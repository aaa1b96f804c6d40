/*
 * Stand-in for ColorOS SystemUI's NotificationChildrenContainerExtImp: only its nested header mask
 * drawable, which paints the mask colour over a notification group's header; draw(Canvas) runs
 * through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplus.systemui.statusbar.notification.stack;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;

public class NotificationChildrenContainerExtImp {
    public static class NotificationHeaderMaskColorDrawable extends Drawable {
        private static final Method DRAW = HostCall.method(NotificationHeaderMaskColorDrawable.class, "draw", Canvas.class);
        private final Paint paint = new Paint();

        @Override
        public void draw(Canvas canvas) {
            if (HostCall.route(DRAW, this, canvas)) return;
            paint.setColor(0xB0202020);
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
}
