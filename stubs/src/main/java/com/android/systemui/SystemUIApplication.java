/*
 * Stand-in for ColorOS SystemUI's Application class: the load point SystemUiLifecycle hooks
 * (its onCreate). A start or test calls onCreate through org.lsposed.standin.Framework.invoke,
 * as the host would once the hook is in place. Run as the process's application, its resources
 * resolve SystemUI's view ids by name (the stand-in R).
 */
package com.android.systemui;

import android.app.Application;
import android.content.res.Resources;

public class SystemUIApplication extends Application {
    private Resources resources;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            Resources base = super.getResources();
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String defType, String defPackage) {
                    if ("id".equals(defType) && "com.android.systemui".equals(defPackage)) return R.id.named(name);
                    return super.getIdentifier(name, defType, defPackage);
                }
            };
        }
        return resources;
    }
}
