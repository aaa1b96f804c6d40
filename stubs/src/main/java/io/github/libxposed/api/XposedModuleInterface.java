/*
 * Stand-in for the libxposed API's XposedModuleInterface: the parameters the framework hands to a
 * module, with only the members this project reads.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    /** Handed to the module's constructor when the framework loads it into a process. */
    interface ModuleLoadedParam {
        String getProcessName();
    }

    /** Handed to onPackageLoaded for each package of the module's scope. */
    interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    default void onPackageLoaded(PackageLoadedParam param) {
    }
}
