/*
 * Installs the module on one background thread and hands the result text back on the main looper.
 * rootInstall packs the module into a cache stage directory, runs its install.sh through su, and
 * maps marker words in the script output to a message. exportToDownloads packs an installer
 * package to Downloads and reports its name and size. attach must run first; both paths look up
 * the weakly held host only when the task runs, and fail with a message if it is gone.
 */
package com.alvidex.liquidglass.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.alvidex.liquidglass.log.Lg
import com.alvidex.liquidglass.sf.SfGlassChannel
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 精简模块安装的宿主编排。
 *
 * 两条路径：
 *   - **rootInstall**：经 su 执行 stage 目录里的 install.sh，直接复制模块到
 *     `/data/adb/modules/lg_sf_channel`（不依赖模块管理器命令）。
 *   - **exportToDownloads**：打模块安装包到下载目录，交用户用自己的模块管理器刷入。
 *
 * 执行：[ioExecutor] 单线程异步，结果文案回主线程交给调用方。
 */
object SfModuleInstaller {

    private const val TAG = "SfModuleInstaller"

    /** 单条 root 安装命令超时。 */
    private const val INSTALL_TIMEOUT_MS = 60_000L

    /** 宿主 Activity（设置页），打包时取 cacheDir / Context 用。 */
    @Volatile
    private var hostRef: WeakReference<Activity>? = null

    /**
     * With a single thread, install and export tasks run one at a time in submission order. As a
     * daemon thread, it does not keep the process alive.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "sf-installer-io").apply { isDaemon = true }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** 抓取设置页作宿主。 */
    fun attach(activity: Activity) {
        hostRef = WeakReference(activity)
    }

    /** 后台执行 root 直接复制安装，结果文案回主线程交给 [onDone]。 */
    fun rootInstall(onDone: (String) -> Unit) {
        ioExecutor.execute {
            val s = performRootInstall()
            mainHandler.post { onDone(s) }
        }
    }

    /** 后台生成模块安装包到下载目录，结果文案回主线程交给 [onDone]。 */
    fun exportToDownloads(onDone: (String) -> Unit) {
        ioExecutor.execute {
            val s = performExport()
            mainHandler.post { onDone(s) }
        }
    }

    // ─── 编排内部 ──────────────────────────────────────────────────────────

    private fun host(): Activity? = hostRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

    /** 打包到 stage 目录 → su 执行 install.sh → 按脚本输出的标记给出结果文案。 */
    private fun performRootInstall(): String {
        val host = host() ?: run {
            Lg.w(TAG, "root install skipped: host activity gone")
            return "安装失败：设置页未就绪，请重新打开设置页再试"
        }
        // pack writes the module tree here, and install.sh below is run from this same directory.
        val stageDir = File(host.cacheDir, "lg_sf_stage")
        val pack = SfModulePacker.pack(host, stageDir)
        if (!pack.ok) {
            Lg.w(TAG, "root install aborted: ${pack.message}")
            return pack.message
        }
        val cmd = "sh '${stageDir.absolutePath}/install.sh'"
        val r = SfGlassChannel.runSu(cmd, INSTALL_TIMEOUT_MS)
        // The log keeps only the first 400 characters of the trimmed output.
        Lg.i(TAG, "direct copy install ok=${r.ok} out=${r.out.trim().take(400)} err=${r.err}")
        // Success needs both a successful su run and the INSTALLED marker in stdout. ok on its own
        // falls through to the cases below.
        if (r.ok && r.out.contains("INSTALLED")) {
            return "已直接复制模块到 /data/adb/modules/lg_sf_channel（Magisk/APatch/KernelSU 通用，不依赖任何管理器命令），重启手机后生效"
        }
        // 失败原因：优先 su 的 err，否则取输出前 200 字
        val reason = r.err ?: r.out.trim().take(200)
        // The first matching marker wins, so the source and self-copy checks take priority. When
        // su succeeded without any failure marker, the module.prop message is returned. Only
        // otherwise does the last branch use err, or the first 200 output characters, or "(无输出)"
        // if that is blank.
        return when {
            r.out.contains("SRC_BAD") || r.out.contains("SELF_COPY") ->
                "安装失败：模块树不完整或在原地执行，请提供日志排查"
            r.out.contains("NOT_COLOROS") ->
                "安装失败：非 ColorOS 设备，不支持"
            r.out.contains("RM_FAIL") || r.out.contains("MKDIR_FAIL") ->
                "安装失败：模块目录准备被拒（$reason）"
            r.out.contains("COPY_FAIL") ->
                "安装失败：复制模块文件被拒（$reason）"
            r.ok ->
                "复制完成但 module.prop 未生成，请提供日志排查"
            else -> "安装失败：" + (r.err ?: r.out.trim().take(200).ifBlank { "(无输出)" })
        }
    }

    /** 下载目录导出：打模块安装包，返回结果文案。 */
    private fun performExport(): String {
        val host = host() ?: run {
            Lg.w(TAG, "export skipped: host activity gone")
            return "导出失败：设置页未就绪，请重新打开设置页再试"
        }
        // Without a stage directory, pack yields the Downloads package, with its name, path, size
        // and symbol count used below.
        val result = SfModulePacker.pack(host)
        if (!result.ok) {
            Lg.w(TAG, "export aborted: ${result.message}")
            return result.message
        }
        Lg.i(TAG, "export ok ${result.path} size=${result.sizeBytes} symbols=${result.symbolCount}")
        // Integer division truncates, e.g. 1,535,000 bytes gives 1499 KB, and anything under 1024
        // bytes shows 0 KB.
        val kb = result.sizeBytes / 1024
        return "已生成模块安装包到下载目录：${result.name}（$kb KB），用你的模块管理器（Magisk/APatch/KernelSU 均可）刷入即可安装。"
    }

}
