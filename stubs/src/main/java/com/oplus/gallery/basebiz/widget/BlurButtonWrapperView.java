/*
 * Stand-in for ColorOS Gallery's BlurButtonWrapperView: a button wrapper that blurs its background
 * through OplusViewBackgroundRenderEffect once attached. AppGlassHook hooks its declared
 * onAttachedToWindow(); the stand-in routes that call, and its own effect writes, through
 * org.lsposed.standin.Framework.call, as the hooked host would run them.
 */
package com.oplus.gallery.basebiz.widget;

import android.content.Context;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.view.View;
import android.widget.FrameLayout;

import com.oplus.view.OplusViewBackgroundRenderEffect;

import org.lsposed.standin.Framework;

public class BlurButtonWrapperView extends FrameLayout {
    private static final float BLUR_RADIUS = 30f;
    private final RenderEffect blur = RenderEffect.createBlurEffect(BLUR_RADIUS, BLUR_RADIUS, Shader.TileMode.CLAMP);
    private boolean routing;

    public BlurButtonWrapperView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        if (!routing) {
            routing = true;
            try {
                Framework.call(method(BlurButtonWrapperView.class, "onAttachedToWindow"), this);
            } finally {
                routing = false;
            }
            return;
        }
        super.onAttachedToWindow();
        applyBlur();
    }

    /** Gives the background the wrapper's own blur (on attach, and whenever the host refreshes it). */
    public void applyBlur() {
        Framework.call(method(OplusViewBackgroundRenderEffect.class, "setBackgroundRenderEffect",
                RenderEffect.class, View.class), null, blur, this);
    }

    private static java.lang.reflect.Method method(Class<?> cls, String name, Class<?>... params) {
        try {
            return cls.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
