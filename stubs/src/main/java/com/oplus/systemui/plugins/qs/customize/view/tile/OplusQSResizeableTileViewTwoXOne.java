/*
 * Stand-in for ColorOS SystemUI's wide (two-by-one) control-centre tile: a container whose class
 * name QsSurfacePolicy recognises among an icon's ancestors.
 */
package com.oplus.systemui.plugins.qs.customize.view.tile;

import android.content.Context;
import android.widget.FrameLayout;

public class OplusQSResizeableTileViewTwoXOne extends FrameLayout {
    public OplusQSResizeableTileViewTwoXOne(Context context) {
        super(context);
    }
}
