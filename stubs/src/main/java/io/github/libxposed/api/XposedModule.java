/*
 * Stand-in for the libxposed API's XposedModule: the base class of a module entry, listed in
 * META-INF/xposed/java_init.list. It forwards the XposedInterface calls to the framework.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private final XposedInterface base;

    public XposedModule(XposedInterface base, ModuleLoadedParam param) {
        this.base = base;
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    @Override
    public boolean deoptimize(Executable executable) {
        return base.deoptimize(executable);
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return base.getRemotePreferences(group);
    }
}
