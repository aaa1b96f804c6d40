/*
 * Base of the host drawable stand-ins (ColorOS SystemUI's blur, tile and mask drawables): each
 * paints with one Paint, which takes the drawable's alpha and colour filter; all are translucent.
 */
package org.lsposed.standin;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public abstract class HostDrawable extends Drawable {
    protected final Paint paint;

    protected HostDrawable() {
        this(Paint.ANTI_ALIAS_FLAG);
    }

    protected HostDrawable(int paintFlags) {
        paint = new Paint(paintFlags);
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
