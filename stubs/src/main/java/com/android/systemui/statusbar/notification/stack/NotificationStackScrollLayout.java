/*
 * Stand-in for SystemUI's notification stack. It holds the expansion and clear-all state that
 * ParticleDissolveHook reads (mIsExpanded, mShadeNeedsToClose, mClearAllInProgress) and hooks
 * (setIsExpanded). clearNotifications ends a clear-all with the callback the hook matches by its
 * shape ($$ExternalSyntheticLambda7: the stack, the close-shade flag and the backend's consumer),
 * invoked through the stand-in framework as the hooked host method would be.
 */
package com.android.systemui.statusbar.notification.stack;

import android.content.Context;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.lsposed.standin.Framework;

public class NotificationStackScrollLayout extends FrameLayout {
    private static final Method ON_CLEARED;
    private static final Method SET_EXPANDED;

    static {
        try {
            ON_CLEARED = $ExternalSyntheticLambda7.class.getDeclaredMethod("accept", Object.class);
            SET_EXPANDED = NotificationStackScrollLayout.class.getDeclaredMethod("setIsExpanded", boolean.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private boolean mIsExpanded;
    private boolean mShadeNeedsToClose;
    private boolean mClearAllInProgress;

    public NotificationStackScrollLayout(Context context) {
        super(context);
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void setIsExpanded(boolean isExpanded) {
        mIsExpanded = isExpanded;
    }

    /** Clears every row; when closeShade is set the shade closes once the rows are gone. */
    public void clearNotifications(boolean closeShade) {
        mClearAllInProgress = true;
        mShadeNeedsToClose = closeShade;
        Consumer<Object> backend = cancelled -> removeAllViews();
        Framework.call(ON_CLEARED, new $ExternalSyntheticLambda7(this, closeShade, backend), Boolean.FALSE);
    }

    void onClearAllEnd(boolean closeShade) {
        mClearAllInProgress = false;
        if (closeShade && mShadeNeedsToClose) {
            mShadeNeedsToClose = false;
            Framework.call(SET_EXPANDED, this, false);
        }
    }

    /** The clear-all end callback: hands the rows to the backend, then ends the clear-all. */
    public static final class $ExternalSyntheticLambda7 implements Consumer<Object> {
        private final NotificationStackScrollLayout f$0;
        private final boolean f$1;
        private final Consumer<Object> f$2;

        $ExternalSyntheticLambda7(NotificationStackScrollLayout stack, boolean closeShade, Consumer<Object> backend) {
            f$0 = stack;
            f$1 = closeShade;
            f$2 = backend;
        }

        @Override
        public void accept(Object cancelled) {
            f$2.accept(cancelled);
            f$0.onClearAllEnd(f$1);
        }
    }
}
