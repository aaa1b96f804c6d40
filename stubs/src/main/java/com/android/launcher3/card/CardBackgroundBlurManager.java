/*
 * Stand-in for the ColorOS launcher's CardBackgroundBlurManager: gives the desktop cards and the
 * widget picker's previews their blur background, a posteffect BaseDrawable. Only the members
 * hook/LauncherHook looks up: addCard (a card joins the manager) and the mountPreviewBackground
 * overloads. The host calls them; a start or test calls them through
 * org.lsposed.standin.Framework.invoke.
 */
package com.android.launcher3.card;

import android.content.Context;
import android.view.View;

import com.oplus.posteffect.drawable.BaseDrawable;

public class CardBackgroundBlurManager {

    public void addCard(View card) {
        if (card.getBackground() == null) card.setBackground(new BaseDrawable());
    }

    public void mountPreviewBackground(View preview) {
        mountPreviewBackground(preview.getContext(), preview);
    }

    public void mountPreviewBackground(Context context, View preview) {
        preview.setBackground(new BaseDrawable());
    }
}
