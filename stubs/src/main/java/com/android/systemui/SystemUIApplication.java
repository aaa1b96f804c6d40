/*
 * Stand-in for ColorOS SystemUI's Application class: the load point SystemUiLifecycle hooks
 * (its onCreate). A start or test calls onCreate through org.lsposed.standin.Framework.invoke,
 * as the host would once the hook is in place.
 */
package com.android.systemui;

import android.app.Application;

public class SystemUIApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
