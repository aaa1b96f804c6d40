/*
 * Routes each loaded package to its hooks by exact package name. SystemUI hands installSystemUi to
 * SystemUiLifecycle, which runs it later. The launcher gets the desktop clock anchor and launcher
 * hooks. Each package in APPS gets the per-app glass hook plus the demo hook. Any other package
 * gets nothing. Switches that SystemUI hooks check while running go through readSwitch, which
 * turns any preference failure into false.
 */
package com.alvidex.liquidglass

import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.hook.AodHandoffHook
import com.alvidex.liquidglass.hook.AppGlassHook
import com.alvidex.liquidglass.hook.BlurDrawHook
import com.alvidex.liquidglass.hook.DemoGlassHook
import com.alvidex.liquidglass.hook.DesktopClockAnchorBridge
import com.alvidex.liquidglass.hook.DesktopClockAnchorHook
import com.alvidex.liquidglass.hook.LauncherHook
import com.alvidex.liquidglass.hook.LockClockHeightHook
import com.alvidex.liquidglass.hook.ParticleDissolveHook
import com.alvidex.liquidglass.hook.QsSurfaceHook
import com.alvidex.liquidglass.hook.StatusBarClockAnchorHook
import com.alvidex.liquidglass.hook.StatusBarHook
import com.alvidex.liquidglass.hook.SystemUiLifecycle
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

/**
 * 模块入口（META-INF/xposed/java_init.list）：按包装载对应 hook。
 * SystemUI 等 Application#onCreate 后一次性装全部 hook；桌面装时钟锚点与卡片玻璃；五个应用装控件玻璃。
 */
class ModuleMain(
    base: XposedInterface,
    param: XposedModuleInterface.ModuleLoadedParam,
) : XposedModule(base, param) {

    override fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {
        val pkg = param.packageName
        val loader = param.classLoader
        Lg.i(TAG, "package loaded $pkg")
        when (pkg) {
            // The SystemUI install is passed as a lambda, so none of its hooks exist until
            // SystemUiLifecycle invokes it.
            SYSTEMUI -> SystemUiLifecycle.install(this, loader) { installSystemUi(loader) }
            LAUNCHER -> { DesktopClockAnchorHook.install(this, loader); LauncherHook.install(this, loader) }
            in APPS -> { AppGlassHook.install(this, loader, pkg); DemoGlassHook.install(this) }
        }
    }

    /**
     * Runs once per SystemUI process through the lifecycle callback and installs the hooks in the
     * order listed. BlurDrawHook comes first because it stores api and attaches the preference
     * listeners.
     */
    private fun installSystemUi(loader: ClassLoader) {
        BlurDrawHook.install(this, loader)
        // Both switches are passed as lambdas, so QsSurfaceHook rereads the current remote
        // preference each time it checks them instead of using a value fixed at install.
        QsSurfaceHook.install(this, loader, { readSwitch("master_enabled") }) {
            readSwitch("qs_hide_secondary_glass")
        }
        ParticleDissolveHook.install(this, loader)
        AodHandoffHook.install(this, loader)
        DesktopClockAnchorBridge.install(this, loader)
        LockClockHeightHook.install(this, loader)
        StatusBarClockAnchorHook.install(this, loader)
        StatusBarHook.install(this, loader)
        Lg.i(TAG, "systemui installs done")
    }

    /**
     * Any Throwable while opening or reading the group is reported as off, so a setting that
     * cannot be read never turns a feature on.
     */
    private fun readSwitch(key: String): Boolean =
        try { Prefs.read(this).getBoolean(key, false) } catch (_: Throwable) { false }

    companion object {
        private const val TAG = "lg-entry"
        const val SYSTEMUI = "com.android.systemui"
        const val LAUNCHER = "com.android.launcher"
        /**
         * Matching against this set is exact, so a package absent from it gets no hooks, even if
         * it is related.
         */
        val APPS = setOf(
            "com.coloros.gallery3d",
            "com.coloros.calculator",
            "com.coloros.smartsidebar",
            "com.coloros.assistantscreen",
            "com.heytap.quicksearchbox",
        )
    }
}
