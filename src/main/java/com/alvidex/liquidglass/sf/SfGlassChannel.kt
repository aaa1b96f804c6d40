/*
 * Sends one blur region for a host window's SurfaceControl through SfBlurCall and mirrors the
 * current geometry into a conf file. claimForDraw marks the session active and leaves only the
 * newest geometry pending; a single io thread drains it in flushOffers, skipping unchanged integer
 * keys, spacing attempts, applying the region and writing on=1. A session ends through
 * sessionGlassOff, which renderMode calls on an sf-to-app switch, or through the watchdog after
 * SESSION_IDLE_OFF_MS without a claim; both drop the pending geometry, then retract and write on=0
 * on the io thread. runSu separately runs a script under su.
 */
package com.alvidex.liquidglass.sf

import android.os.SystemClock
import android.view.View
import com.alvidex.liquidglass.config.Prefs
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.api.XposedInterface
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// 通过 SfBlurCall 在宿主窗口的 SurfaceControl 上下发模糊区域，并把当前几何写入 conf 文件；
// 长时间无 claim 时由 watchdog 自动撤层。
object SfGlassChannel {

    private const val TAG = "SfGlassChannel"
    private const val CONF_PATH = "/data/local/tmp/lg_glass.conf"
    private const val SU_TIMEOUT_MS = 8000L
    private const val MODE_TTL_MS = 500L
    /**
     * With the 2000 ms watchdog tick, retraction lands between 5 and about 7 seconds after the
     * last claim.
     */
    private const val SESSION_IDLE_OFF_MS = 5_000L
    private const val WATCHDOG_TICK_MS = 2_000L
    private const val OFFER_MIN_INTERVAL_MS = 250L

    /**
     * Stored by renderMode so blurRadiusPx can read prefs later; until then the radius is 13.
     */
    @Volatile private var apiRef: XposedInterface? = null
    @Volatile private var modeCache: String = "app"
    @Volatile private var modeCacheAtMs: Long = 0L
    @Volatile private var sessionOn: Boolean = false
    @Volatile private var lastClaimAtMs: Long = 0L
    /**
     * SurfaceControl currently carrying regions, compared by identity; cleared only after a
     * successful retract, so a failed retract can be retried.
     */
    @Volatile private var lastHostSc: Any? = null

    private class Geom(val id: Int, val l: Float, val t: Float, val w: Float, val h: Float, val corner: Float, val host: View?, val originX: Float, val originY: Float)
    /**
     * Holds only the newest geometry; older ones are overwritten without ever being applied.
     */
    private val pendingOffer = AtomicReference<Geom?>(null)
    /**
     * True while a flushOffers task is queued or running, so at most one is queued.
     */
    private val offerScheduled = AtomicBoolean(false)
    @Volatile private var lastOfferKey: String = ""
    @Volatile private var lastOfferAttemptAtMs: Long = 0L

    /**
     * Serializes SfBlurCall apply and retract calls and conf writes made from offers and
     * session-off tasks.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "sf-glass-io").apply { isDaemon = true } }
    private val watchdog = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "sf-glass-watchdog").apply { isDaemon = true } }

    init {
        watchdog.scheduleWithFixedDelay({ idleOffTick() }, WATCHDOG_TICK_MS, WATCHDOG_TICK_MS, TimeUnit.MILLISECONDS)
    }

    // === Mode（读取结果缓存 MODE_TTL_MS；从 sf 切回 app 时撤层）===
    fun renderMode(api: XposedInterface?): String {
        if (api == null) return "app"
        apiRef = api
        val now = SystemClock.uptimeMillis()
        // Example: reads at 1000 and 1300 ms return the cache; a call at 1600 ms rereads.
        if (now - modeCacheAtMs < MODE_TTL_MS) return modeCache
        // Stamped before the read, so a failing read caches "app" for the full TTL too.
        modeCacheAtMs = now
        val m = try { Prefs.read(api).getString("render_mode", "app") ?: "app" } catch (t: Throwable) {
            Lg.w(TAG, "render_mode read failed, default app", t); "app"
        }
        if (m != modeCache) {
            val prev = modeCache
            modeCache = m
            Lg.i(TAG, "lg-sf-mode mode=$m prev=$prev")
            if (m == "app" && prev == "sf") sessionGlassOff("mode-switch-app")
        }
        return m
    }

    // 结束 session：在 io 线程撤层，成功后写 conf on=0。失败只 throttled 记录，不抛出。
    fun sessionGlassOff(reason: String) {
        // Guard so repeated calls queue no extra retracts.
        if (!sessionOn) return
        sessionOn = false
        pendingOffer.set(null)      // 清等发的 offer
        io.execute {
            if (sessionOn) return@execute   // double-check：提交到执行之间已有新 claim 时不撤层
            lastOfferKey = ""           // 清空 key，下次 claim 必重新下发
            val fail = retract()
            // On a failed retract the conf keeps on=1 and lastHostSc stays set.
            if (fail == null) writeConf(0)
            if (fail == null) Lg.i(TAG, "lg-sf-session-off reason=$reason")
            else throttled("lg-sf-session-off-fail", "撤层失败 reason=$reason: $fail")
        }
    }

    /**
     * Runs on the watchdog thread; everything is caught because a thrown exception would stop
     * scheduleWithFixedDelay from running it again.
     */
    private fun idleOffTick() {
        try {
            if (!sessionOn) return
            // Example: last claim at 10000 ms, tick at 14000 keeps the session; tick at 16000 ends
            // it.
            if (SystemClock.uptimeMillis() - lastClaimAtMs < SESSION_IDLE_OFF_MS) return
            sessionOn = false
            pendingOffer.set(null)      // 清等发的 offer
            io.execute {
                if (sessionOn) return@execute   // double-check：提交到执行之间已有新 claim 时不撤层
                lastOfferKey = ""           // 清空 key，下次 claim 必重新下发
                val fail = retract()
				if (fail == null) writeConf(0)
                Lg.i(TAG, "lg-sf-idle-off 无认领满 ${SESSION_IDLE_OFF_MS}ms 自动撤层${if (fail != null) "（失败:$fail）" else ""}")
            }
        } catch (t: Throwable) {
            Lg.w(TAG, "idle off tick failed", t)
        }
    }

    /**
     * Shares the io thread, so a posted task runs after any flush already queued.
     */
    internal fun postIo(task: () -> Unit) { io.execute(task) }

    // 保持 session 并提交几何；host 非空时以其根 View 的屏幕位置为窗口原点。
    fun claimForDraw(id: Int, left: Float, top: Float, width: Float, height: Float, corner: Float, host: View? = null): Boolean {
        lastClaimAtMs = SystemClock.uptimeMillis()
        sessionOn = true
        // Stays (0,0) without a host or when lookup fails, so left/top are then used unshifted.
        var ox = 0f; var oy = 0f
        if (host != null) {
            try {
                val loc = intArrayOf(0, 0); host.rootView.getLocationOnScreen(loc)
                ox = loc[0].toFloat(); oy = loc[1].toFloat()
            } catch (t: Throwable) { throttled("lg-sf-origin", "window origin fail: ${t.javaClass.simpleName}: ${t.message}") }
        }
        offer(id, left, top, width, height, corner, host, ox, oy)
        return true
    }

    // 只保留最新一个待发几何；io 线程上同一时刻最多一个 flusher。
    private fun offer(id: Int, left: Float, top: Float, width: Float, height: Float, corner: Float, host: View?, ox: Float, oy: Float) {
        pendingOffer.set(Geom(id, left, top, width, height, corner, host, ox, oy))
        // If a flush is already pending, it will pick up this geometry instead of queuing another.
        if (offerScheduled.compareAndSet(false, true)) io.execute { flushOffers() }
    }

    // 逐个取最新几何下发：key 未变则跳过，两次下发间至少间隔 OFFER_MIN_INTERVAL_MS。
    // 结束时若又有待发几何则重新调度自身。
    private fun flushOffers() {
        try {
            while (true) {
                val geom = pendingOffer.getAndSet(null) ?: break
                val key = keyOf(geom)
                // Keys truncate to Int, so 10.2 and 10.9 count as the same position and are
                // skipped.
                if (key == lastOfferKey) continue
                // Example: last attempt at 1000 ms, now 1100 ms gives a 150 ms sleep; a newer
                // geometry stored meanwhile is taken on the next pass.
                val wait = OFFER_MIN_INTERVAL_MS - (SystemClock.uptimeMillis() - lastOfferAttemptAtMs)
                if (wait > 0) try { Thread.sleep(wait) } catch (e: InterruptedException) { break }
                // Stamped before applying, so failed attempts also count toward the spacing.
                lastOfferAttemptAtMs = SystemClock.uptimeMillis()
                val err = applyGeom(geom)
                if (err != null) {
                    throttled("lg-sf-blur-fail", "下发失败 id=${geom.id}: $err（无模块玻璃，保持系统原厂绘制）")
                    // The key is not recorded, so the same geometry is retried on the next claim.
                    continue
                }
                lastOfferKey = key
                // The conf gets screen coordinates, not the window-relative ones sent to
                // SfBlurCall.
                writeConf(1, geom.l.toDouble(), geom.t.toDouble(), geom.w.toDouble(), geom.h.toDouble())
                throttled("lg-sf-blur", "已下发 id=${geom.id} geom=(${geom.l.toInt()},${geom.t.toInt()},${geom.w.toInt()}x${geom.h.toInt()}) corner=${geom.corner.toInt()}")
            }
        } finally {
            offerScheduled.set(false)
            // Rechecks after clearing the flag, catching a geometry stored after the loop's last
            // getAndSet while the flag was still true.
            if (pendingOffer.get() != null && offerScheduled.compareAndSet(false, true)) io.execute { flushOffers() }
        }
    }

    private fun keyOf(g: Geom): String = "${g.id}:${g.l.toInt()},${g.t.toInt()},${g.w.toInt()},${g.h.toInt()},${g.corner.toInt()}:${g.originX.toInt()},${g.originY.toInt()}"

    /**
     * Applies on the caller's thread with no dedupe, session state or conf write, but still
     * replaces lastHostSc.
     */
    internal fun sendFrameSync(host: View, left: Float, top: Float, width: Float, height: Float, corner: Float, originX: Float, originY: Float): SuResult {
        val sc = SfBlurCall.hostScOf(host) ?: return SuResult(false, "", "host SurfaceControl 解析失败")
        val err = applyRegionsToSc(sc, left, top, width, height, corner, originX, originY)
        return if (err == null) SuResult(true, "ok", null) else SuResult(false, "", err)
    }

    private fun applyGeom(g: Geom): String? {
        // When a host is given but its SC cannot be resolved, this fails rather than using
        // fallbackSc.
        val sc = if (g.host != null) SfBlurCall.hostScOf(g.host) ?: return "host SurfaceControl 解析失败"
        else SfBlurCall.fallbackSc() ?: return "host view 不可用且兜底窗口 SC 失败"
        return applyRegionsToSc(sc, g.l, g.t, g.w, g.h, g.corner, g.originX, g.originY)
    }

    private fun applyRegionsToSc(sc: Any, l: Float, t: Float, w: Float, h: Float, corner: Float, originX: Float, originY: Float): String? {
        // A failure to clear the old SC is only logged; the new SC is adopted anyway.
        if (sc !== lastHostSc) { // 宿主 SC 变了：先清空旧 SC 上的模糊区域
            lastHostSc?.let { old ->
                SfBlurCall.applyRegions(old, emptyArray(), 0)?.let { throttled("lg-sf-clear-old", "旧窗口清除失败: $it") }
            }
            lastHostSc = sc
        }
        // 屏幕坐标换算为相对窗口原点的坐标
        val r = blurRadiusPx()
        // Example: l=100, t=200, w=300, h=50 with origin (0,80) gives the rect
        // (100,120)-(400,170).
        val regions = arrayOf(SfBlurCall.regionOf(r.toFloat(), 1f, l - originX, t - originY, l - originX + w, t - originY + h, corner))
        return SfBlurCall.applyRegions(sc, regions, r)
    }

    private fun retract(): String? {
        // With nothing applied there is nothing to retract, so the result counts as success and
        // on=0 is still written.
        val sc = lastHostSc ?: return null
        val err = SfBlurCall.applyRegions(sc, emptyArray(), 0)
        if (err == null) lastHostSc = null
        return err
    }

    private fun blurRadiusPx(): Int {
        val api = apiRef ?: return 13
        // Example: 0.6 truncates to 0 and is raised to 1; any read failure gives 13.
        return try { Prefs.read(api).getFloat("blur_radius", 13f).toInt().coerceAtLeast(1) } catch (t: Throwable) { 13 }
    }

    // 以现有 conf 中含 "on=" 的行（或默认行）为模板，只替换 on/bx/by/bw/bh 字段。
    private fun writeConf(on: Int, bx: Double = 60.0, by: Double = 60.0, bw: Double = 500.0, bh: Double = 300.0) {
        // A missing or unreadable file yields null and the built-in template line.
        val existing = try { File(CONF_PATH).takeIf { it.canRead() }?.readText() } catch (t: Throwable) { null }
        try {
            // Only the first line containing "on=" is kept; all other lines are dropped when the
            // file is rewritten.
            val baseLine = existing?.lineSequence()?.firstOrNull { it.contains("on=") }
                ?: "on=0 bx=60 by=60 bw=500 bh=300 br=60 timeout_ms=100 overtrip=10 rf=28 ds=0 hg=0.5 ag=45 vb=1.5 ib=0"
            // Tokens without '=' or starting with it, and unknown keys, pass through unchanged;
            // replaced values print as Double, e.g. bx=60.0, and on=0 resets the box to the
            // defaults.
            val out = baseLine.trim().split(Regex("\\s+")).joinToString(" ") { tok ->
                val eq = tok.indexOf('=')
                if (eq <= 0) return@joinToString tok
                when (tok.substring(0, eq)) {
                    "on" -> "on=$on"
                    "bx" -> "bx=$bx"
                    "by" -> "by=$by"
                    "bw" -> "bw=$bw"
                    "bh" -> "bh=$bh"
                    else -> tok
                }
            }
            File(CONF_PATH).writeText(out + "\n")
        } catch (t: Throwable) { throttled("lg-sf-conf", "conf 写失败 on=$on: ${t.javaClass.simpleName}: ${t.message}") }
    }

    // === ROOT su subprocess ===
    data class SuResult(val ok: Boolean, val out: String, val err: String?) {
        /** 摘要：去首尾空白后截断 400 字；空白时为 (无输出)。 */
        val summary: String get() { val s = out.trim().take(400); return if (s.isBlank()) "(无输出)" else s }
    }
    /**
     * Pipes the script into sh under su, collecting merged output on a daemon reader thread and
     * waiting up to timeoutMs.
     */
    internal fun runSu(script: String, timeoutMs: Long = SU_TIMEOUT_MS): SuResult {
        val out = StringBuilder()
        val proc: Process
        val reader: Thread
        try {
            // stderr is merged into stdout so the single reader drains everything and the child
            // cannot block on a full pipe.
            proc = ProcessBuilder("su", "-c", "sh").redirectErrorStream(true).start()
            reader = Thread {
                // Synchronized because the waiting thread may read the buffer while this one
                // appends.
                try { proc.inputStream.bufferedReader().forEachLine { l -> synchronized(out) { out.append(l).append('\n') } } }
                catch (t: Throwable) {}
            }.apply { isDaemon = true }
            reader.start()
            // 写脚本失败不外抛，仍等待进程结束取结果。
            try {
                // Closing the writer sends EOF so sh exits after the script; the appended newline
                // lets the last line run.
                proc.outputStream.bufferedWriter().use { w -> w.write(script); if (!script.endsWith('\n')) w.write("\n") }
            } catch (t: Throwable) {}
        } catch (t: Throwable) { return SuResult(false, "", "${t.javaClass.simpleName}: ${t.message}") }
        return try {
            val done = proc.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (!done) {
                // The reader gets at most 500 ms after the kill, so output may be partial.
                proc.destroyForcibly(); reader.join(500)
                return SuResult(false, synchronized(out) { out.toString() }, "su 超时 ${timeoutMs}ms（root 授权未通过或进程挂起）")
            }
            reader.join(500)
            val s = synchronized(out) { out.toString() }
            if (proc.exitValue() == 0) SuResult(true, s, null)
            else SuResult(false, s, "exit=${proc.exitValue()} ${s.trim().take(200).ifBlank { "(无输出)" }}")
        } catch (t: Throwable) { SuResult(false, "", "${t.javaClass.simpleName}: ${t.message}") }
    }

    /**
     * Last log time per key.
     */
    private val throttleAt = ConcurrentHashMap<String, Long>()
    private fun throttled(key: String, msg: String, intervalMs: Long = 2000) {
        val now = SystemClock.uptimeMillis()
        val last = throttleAt[key]
        // Example: a key logged at 1000 ms is dropped at 2500 and logged again at 3100.
        if (last != null && now - last < intervalMs) return
        throttleAt[key] = now
        // Past 32 keys the map is cleared, so every key may log again immediately.
        if (throttleAt.size > 32) throttleAt.clear()
        Lg.i(TAG, "[$key] $msg")
    }
}
