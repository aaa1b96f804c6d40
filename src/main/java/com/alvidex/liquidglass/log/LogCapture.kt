/*
 * Runs a root logcat capture as a child process and streams its output into timestamped files
 * under the app's files directory. start launches the process and a daemon pump thread that copies
 * its stdout into a buffered file stream. stop ends the process, which ends the pump's read loop
 * and lets it close the file. The process, thread and file fields are written only by the
 * synchronized start and stop, and isRunning reads whether that process is still alive. probeSu is
 * independent and only checks for root access.
 */
package com.alvidex.liquidglass.log

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * App 内抓 logcat 的能力（root）。
 *
 * 靠 `su -c` 起一个 `logcat -v threadtime` 子进程，把 stdout 实时落盘到
 * filesDir/captures/lg-capture-<时间戳>.txt。stop() destroy 掉子进程即收手。
 *
 * includeAll 时走 `'*:V'` 不过滤，否则只保留 LiquidGlass / AppRuntime 两个标签。
 */
object LogCapture {

    private const val TAG = "LogCapture"
    private const val FILE_PREFIX = "lg-capture-"
    private const val FILE_SUFFIX = ".txt"

    @Volatile private var process: Process? = null
    @Volatile private var writerThread: Thread? = null
    /**
     * stop does not clear this, so after a capture ends it still names the last file written.
     */
    @Volatile var currentFile: File? = null
        private set

    @Volatile private var suAvailable: Boolean? = null

    val isRunning: Boolean get() = process?.isAlive == true

    fun captureDir(context: Context): File = File(context.filesDir, "captures")

    fun listCaptures(context: Context): List<File> {
        val dir = captureDir(context)
        // listFiles returns null when the captures directory does not exist yet, which yields an
        // empty list.
        val all = dir.listFiles { f ->
            f.isFile && f.name.startsWith(FILE_PREFIX) && f.name.endsWith(FILE_SUFFIX)
        } ?: return emptyList()
        return all.sortedByDescending { it.lastModified() }
    }

    /** 同步探测 root——给个短超时，读不到就按 false 返回。 */
    fun probeSu(): Boolean {
        // Only a positive result is ever stored, so after a failed probe each later call runs su
        // again and can wait up to ten seconds.
        if (suAvailable != null) return suAvailable!!
        val r = try {
            val p = ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start()
            var out = ""
            // The output is read on a separate thread so that a full pipe cannot block the
            // process, while waitFor applies the 10-second limit; the reader is joined before its
            // output is read.
            val t = Thread { out = p.inputStream.bufferedReader().readText() }
            t.isDaemon = true; t.start()
            val finished = p.waitFor(10, TimeUnit.SECONDS)
            if (!finished) {
                p.destroyForcibly()
                t.join(1000)
                false
            } else {
                t.join(1000)
                // Root is recognized by "uid=0" in the id output; if the reader is still running
                // after its one-second join, out may be incomplete and the probe reports false.
                out.contains("uid=0")
            }
        } catch (_: Throwable) {
            false
        }
        // 仅缓存成功
        if (r) suAvailable = true
        return r
    }

    @Synchronized
    fun start(context: Context, includeAll: Boolean): Boolean {
        // A repeat call while the process is alive returns true and keeps writing to the existing
        // file.
        if (isRunning) return true
        val dir = captureDir(context).apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmssSSS", Locale.US).format(Date())
        val file = File(dir, "$FILE_PREFIX$stamp$FILE_SUFFIX")
        // The filter travels inside the one shell string given to su, so the single quotes stop
        // the shell expanding the asterisk; '*:S' silences every tag other than the two listed.
        val filter = if (includeAll) "'*:V'" else "'LiquidGlass:V' 'AppRuntime:V' '*:S'"
        val proc = try {
            ProcessBuilder("su", "-c", "logcat -v threadtime $filter").redirectErrorStream(true).start()
        } catch (_: Throwable) {
            return false
        }
        val out: OutputStream = try {
            BufferedOutputStream(file.outputStream(), 16 * 1024)
        } catch (_: Throwable) { return false.also { proc.destroy() } }
        val thread = Thread({
            try {
                val buf = ByteArray(8 * 1024)
                var n: Int
                val input = proc.inputStream
                while (true) {
                    n = input.read(buf)
                    if (n < 0) break
                    // Flushing after every chunk keeps the file current while the capture is still
                    // running.
                    out.write(buf, 0, n); out.flush()
                }
            } catch (_: Throwable) {
            } finally {
                runCatching { out.close() }
            }
        }, "lg-capture-pump").apply { isDaemon = true }
        // Shared state is set only after both the process and the file stream exist, so a failed
        // start leaves isRunning false.
        process = proc
        writerThread = thread
        currentFile = file
        thread.start()
        return true
    }

    @Synchronized
    fun stop() {
        val p = process ?: return
        process = null
        runCatching {
            // Ending the process ends its output stream, so the pump loop stops and its finally
            // block closes the file.
            p.destroy()
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
        }
        // The pump thread is not joined; it finishes by itself once the stream ends.
        writerThread = null
    }
}
