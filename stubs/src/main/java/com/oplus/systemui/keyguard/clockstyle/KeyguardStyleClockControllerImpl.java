/*
 * Stand-in for ColorOS SystemUI's lock-screen clock controller. Like a SystemUI view controller it
 * follows its clock view's attach state and calls onViewAttached / onViewDetached, routed through
 * the stand-in framework as the hooked host methods would be. LockClockHeightHook reads the view
 * from keyguardStyleClock.
 */
package com.oplus.systemui.keyguard.clockstyle;

import android.view.View;

import java.lang.reflect.Method;

import org.lsposed.standin.Framework;

public class KeyguardStyleClockControllerImpl {
    private static final Method ATTACHED;
    private static final Method DETACHED;

    static {
        try {
            ATTACHED = KeyguardStyleClockControllerImpl.class.getDeclaredMethod("onViewAttached");
            DETACHED = KeyguardStyleClockControllerImpl.class.getDeclaredMethod("onViewDetached");
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final View keyguardStyleClock;

    public KeyguardStyleClockControllerImpl(View clock) {
        keyguardStyleClock = clock;
        clock.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Framework.call(ATTACHED, KeyguardStyleClockControllerImpl.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Framework.call(DETACHED, KeyguardStyleClockControllerImpl.this);
            }
        });
    }

    void onViewAttached() {
    }

    void onViewDetached() {
    }
}
