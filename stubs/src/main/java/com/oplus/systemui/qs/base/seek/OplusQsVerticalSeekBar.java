/*
 * Stand-in for ColorOS SystemUI's control-centre slider. It keeps the outline of its progress fill
 * (rect, corner radius, smooth-corner weight) in the fields QsSurfaceHook reads, and its onDraw
 * draws the active fill through drawActiveMixColorTrack, routed through the stand-in framework as
 * the hooked host method would be. The fill itself is a plain rect: only a clip rounds it.
 */
package com.oplus.systemui.qs.base.seek;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.lang.reflect.Method;

import org.lsposed.standin.Framework;

public class OplusQsVerticalSeekBar extends View {
    private static final Method DRAW_ACTIVE;

    static {
        try {
            DRAW_ACTIVE = OplusQsVerticalSeekBar.class.getDeclaredMethod("drawActiveMixColorTrack", Canvas.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Rect mClipProgressRect = new Rect();
    private float mCurProgressRadius;
    private float mBackgroundRoundCornerWeight;
    private final Paint mActivePaint = new Paint();

    public OplusQsVerticalSeekBar(Context context) {
        super(context);
        mActivePaint.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fill's outline is the whole track, its corners rounded at half the short side.
        mClipProgressRect.set(0, 0, w, h);
        mCurProgressRadius = Math.min(w, h) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Framework.call(DRAW_ACTIVE, this, canvas);
    }

    /** The active (filled) track at full level. */
    void drawActiveMixColorTrack(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), mActivePaint);
    }
}
