/*
 * Stand-in for ColorOS SystemUI's lock-screen CapsuleBackgroundHelper: paints the capsule behind
 * a view; drawCapsuleBg(View, Canvas) runs through the hooks (org.lsposed.standin.HostCall).
 */
package com.oplus.systemui.notification.lockscreen.capsule;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import java.lang.reflect.Method;
import org.lsposed.standin.HostCall;

public class CapsuleBackgroundHelper {
    private static final Method DRAW_CAPSULE_BG = HostCall.method(CapsuleBackgroundHelper.class, "drawCapsuleBg", View.class, Canvas.class);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void drawCapsuleBg(View view, Canvas canvas) {
        if (HostCall.route(DRAW_CAPSULE_BG, this, view, canvas)) return;
        paint.setColor(0xCC303030);
        float r = view.getHeight() / 2f;
        canvas.drawRoundRect(0f, 0f, view.getWidth(), view.getHeight(), r, r, paint);
    }
}
