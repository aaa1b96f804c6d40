/*
 * Reads a package's version code through PackageManager and returns -1 when there is no context or
 * the lookup throws. The one-argument overload takes its context from Lg.processContext().
 */
package com.alvidex.liquidglass.hook

import android.content.Context
import android.os.Build
import com.alvidex.liquidglass.log.Lg

/**
 * 取宿主 App 版本号（API 28+ 用 longVersionCode，否则 versionCode）。
 * context 为 null 或读取失败返 -1。
 */
object HostVersion {
    private const val TAG = "lg-hook"
    fun hostVersionCode(context: Context?, pkg: String): Long {
        if (context == null) return -1L
        return runCatching {
            val pi = context.packageManager.getPackageInfo(pkg, 0)
            // longVersionCode exists from API 28; older releases only offer the int versionCode.
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
        }.getOrElse { Lg.w(TAG, "hostVersionCode: read $pkg failed: $it"); -1L }
    }

    /** 取当前进程 context 后调 [hostVersionCode]。失败 -1。 */
    fun hostVersionCode(pkg: String): Long = hostVersionCode(Lg.processContext(), pkg)

}
