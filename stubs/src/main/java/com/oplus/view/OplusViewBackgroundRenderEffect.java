/*
 * Stand-in for ColorOS's OplusViewBackgroundRenderEffect: the owner of a view's background render
 * effect. AppGlassHook hooks its static setBackgroundRenderEffect(RenderEffect, View) (A family)
 * and writes glass through it. Plain: it keeps the effect per view and redraws the view. Host
 * stand-ins and tests call it through org.lsposed.standin.Framework.call, as the host would once
 * the hook is in place.
 */
package com.oplus.view;

import android.graphics.RenderEffect;
import android.view.View;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class OplusViewBackgroundRenderEffect {
    private static final Map<View, RenderEffect> EFFECTS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Sets (null: clears) the effect the view's background draws with. */
    public static void setBackgroundRenderEffect(RenderEffect effect, View view) {
        EFFECTS.put(view, effect);
        view.invalidate();
    }

    /** The effect the view's background draws with now (null: none). */
    public static RenderEffect getBackgroundRenderEffect(View view) {
        return EFFECTS.get(view);
    }
}
