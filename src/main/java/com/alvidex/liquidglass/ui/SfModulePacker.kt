/*
 * Copies the module's files from the APK assets into a staging folder and, for export, zips that
 * folder into the public Downloads directory. The two-argument pack empties the stage directory
 * and refills it. The one-argument pack stages into a fixed cache folder first and builds the zip
 * only if staging succeeded, reading each entry back from that folder. Both catch every Throwable
 * and return a failed Result that names the exception class and message, so callers never see an
 * exception.
 */
package com.alvidex.liquidglass.ui

import android.content.Context
import android.os.Environment
import com.alvidex.liquidglass.log.Lg
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * SF 通道模块（lg_sf_channel）打包：模块文件随 APK 放在 assets/sf_module。
 *   - [pack] (host, stageDir)：铺到 stage 目录，供 su 执行其中的 install.sh 直装；
 *   - [pack] (host)：铺好后打成可刷入的 zip 放进下载目录。
 * symbolCount 为模块所带原生库（.so）经 [DynsymParser] 解析出的符号数，不带库时为 0。
 */
object SfModulePacker {

    private const val TAG = "SfModulePacker"
    /**
     * Prefix of the exported zip name, followed by a local timestamp in yyyyMMdd-HHmmss form.
     */
    private const val MODULE_ID = "lg_sf_channel"
    /**
     * Each FILES entry is read from the asset path ASSET_DIR/entry.
     */
    private const val ASSET_DIR = "sf_module"

    /** 模块树，相对 stage 根；zip 里同样的路径。 */
    private val FILES = listOf(
        "module.prop",
        "service.sh",
        "install.sh",
        "META-INF/com/google/android/update-binary",
        "META-INF/com/google/android/updater-script",
    )

    /**
     * On failure only ok and message are set. path, name, sizeBytes and symbolCount are filled
     * only by the zip export.
     */
    data class Result(
        val ok: Boolean,
        val message: String,
        val path: String = "",
        val name: String = "",
        val sizeBytes: Long = 0L,
        val symbolCount: Int = 0,
    )

    /** 把模块树铺到 [stageDir]（先清空）。 */
    fun pack(host: Context, stageDir: File): Result = try {
        // Clears files left over from an earlier staging, so the stage holds exactly the FILES
        // tree.
        stageDir.deleteRecursively()
        for (name in FILES) {
            val f = File(stageDir, name)
            // The META-INF entries are nested, so their parent folders must exist before the file
            // is opened.
            f.parentFile?.mkdirs()
            // A missing asset throws here and turns the whole call into a failed Result.
            host.assets.open("$ASSET_DIR/$name").use { input -> f.outputStream().use { input.copyTo(it) } }
        }
        Lg.i(TAG, "staged ${FILES.size} files at ${stageDir.absolutePath}")
        Result(true, "模块文件已就绪")
    } catch (t: Throwable) {
        Lg.w(TAG, "stage failed", t)
        Result(false, "打包失败：${t.javaClass.simpleName}: ${t.message}")
    }

    /** 铺到 cache 下的 stage 目录后打 zip 到下载目录。 */
    fun pack(host: Context): Result {
        val stageDir = File(host.cacheDir, "lg_sf_export")
        val staged = pack(host, stageDir)
        // A staging failure is passed back unchanged, and no zip is started.
        if (!staged.ok) return staged
        return try {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            // Locale.US keeps the timestamp digits in ASCII whatever the device locale.
            val name = "$MODULE_ID-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.zip"
            val out = File(dir, name)
            // Closing the stream through use writes the zip's central directory. Without it the
            // file could not be read as a zip.
            ZipOutputStream(out.outputStream().buffered()).use { zip ->
                for (entry in FILES) {
                    zip.putNextEntry(ZipEntry(entry))
                    File(stageDir, entry).inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            Lg.i(TAG, "zip written ${out.absolutePath} size=${out.length()}")
            // Only entries ending in .so are parsed. The count is the sum of the symbol list sizes
            // that DynsymParser returns for each of them.
            val symbols = FILES.filter { it.endsWith(".so") }.sumOf { DynsymParser.parse(File(stageDir, it).readBytes()).size }
            Result(true, "已导出 $name", out.absolutePath, name, out.length(), symbols)
        } catch (t: Throwable) {
            Lg.w(TAG, "zip failed", t)
            Result(false, "导出失败：${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
