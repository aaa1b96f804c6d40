/*
 * Stand-in for ColorOS SystemUI's control-centre tile icon: an icon over its own background view
 * (iconBgView), whose background is a TileTransitionDrawable. On attach it refreshes that
 * background through updateIconBgDrawable, routed through the stand-in framework as the hooked
 * host method would be. onLayout is declared because QsSurfaceHook hooks it.
 */
package com.oplus.systemui.plugins.qs.customize.view.tile;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.oplus.systemui.qs.base.res.drawable.TileTransitionDrawable;

import java.lang.reflect.Method;

import org.lsposed.standin.Framework;

public class OplusQSIconView extends FrameLayout {
    private static final Method UPDATE_ICON_BG;

    static {
        try {
            UPDATE_ICON_BG = OplusQSIconView.class.getDeclaredMethod("updateIconBgDrawable");
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final View iconBgView;

    public OplusQSIconView(Context context) {
        super(context);
        iconBgView = new View(context);
        addView(iconBgView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Framework.call(UPDATE_ICON_BG, this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    void updateIconBgDrawable() {
        iconBgView.setBackground(new TileTransitionDrawable());
    }
}
