/*
 * Bridges a screen picker to target packages through files and broadcasts: a main-thread loop
 * reads pick.report every 500 ms, and changes in its state and tap counters send scan and freeze
 * requests to the target packages. Their result broadcasts, checked by sender, lead to ENTER or
 * EXIT blocks in pick.cmd and to declare.json updates. ensureRunning must come first: it caches
 * the application context, resolves the files, continues both sequence counters, registers the
 * receiver and starts polling. shutdown reverses these steps and writes declare state off. Most
 * failures are caught and logged rather than propagated.
 */
package com.alvidex.liquidglass.debug

import android.app.BroadcastOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.alvidex.liquidglass.log.Lg
import org.json.JSONArray
import java.io.File
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 选取器桥接总控。
 *
 * 把截屏选取器要用到的四件事串起来：
 *  1. 写 pick.cmd  v1 ENTER/EXIT
 *  2. 发 BALL_SCAN_REQUEST         → 拿候选 items
 *  3. 发 BALL_FREEZE_REQUEST x,y   → 拿 label（有候选才发，无候选跳过）
 *  4. 写 declare.json
 * 各端失败只 log 不影响主流程。
 *
 * ## 状态机（pick.report 的 stateSeq / tapSeq）
 * ensureRunning → poll(500ms) 每轮读 pick.report：
 *  - 首次读到 → 基线对齐：stateSeq=当前、tapSeq=当前；若读到 state==PICK → 补扫一次 startScan。
 *  - stateSeq 变化：→ PICK 发 scan；→ NORMAL 取消进行中的扫描（清 chosen）。
 *  - tapSeq 递增：有候选才发 freeze，随后写 EXIT。
 */
object PickBridge {

    private const val TAG = "PickBridge"

    // ---- 时间常量 ----
    /** state 轮询间隔 */
    private const val POLL_MS = 500L
    /** 选取器开启后 scan 等候选的扫描窗口 */
    private const val SCAN_WINDOW_MS = 1200L
    /** freeze 后等回包的等待窗口 */
    private const val FREEZE_WAIT_MS = 3000L
    /** 同 key 日志节流窗口 */
    private const val THROTTLE_MS = 5000L
    /** 写入 ENTER cmd 的最大 box 数 */
    private const val MAX_BOXES = 200
    /** pick.report 不存在时写入的 v1 基线 */
    private const val REPORT_BASELINE = "v1 state=NORMAL stateSeq=0 tapSeq=0\n"
    /** 轮询中周期探活小球的间隔 */
    private const val PROBE_MS = 5000L

    /** 上次探活的开机时钟时间。 */
    private var lastProbeAt = 0L

    /**
     * Shared state is changed inside runnables posted to this main-looper handler and inside the
     * receiver callback, which Android runs on the main thread when no handler is passed at
     * registration. That keeps reads and writes on one thread without locks.
     */
    private val main = Handler(Looper.getMainLooper())

    /** app context（ensureRunning 缓存，供广播发送与 BroadcastReceiver 注册/注销用） */
    @Volatile private var appContext: Context? = null

    // ---- 状态（在 main 线程读写） ----
    @Volatile private var running = false
    /**
     * Null until ensureRunning succeeds; poll and the writers check these and skip with a
     * throttled log while they are absent.
     */
    private var reportFile: File? = null
    private var cmdFile: File? = null
    /** cmd seq 单调计数（启动时从已有 pick.cmd 的 seq 接续，见 ensureRunning） */
    private val cmdSeq = AtomicInteger(0)
    /** declare.json seq 单调计数（独立于 pick.cmd，启动时从已有 declare.json 接续） */
    private var declareSeq = 0
    private var declareFile: File? = null

    /**
     * pick.report 基线对齐标志。false=尚未读到首包：首包只基线对齐（stateSeq/tapSeq=当前），
     * 不因历史 tapSeq 发 freeze。true=已对齐，后续 stateSeq/tapSeq 变化才驱动跃迁。
     */
    private var sawFirstReport = false
    /**
     * Last counters seen in pick.report. Any change in stateSeq counts as a state transition, but
     * only an increase in tapSeq counts as a new tap.
     */
    private var lastStateSeq = 0
    private var lastTapSeq = 0

    /** 当前扫描轮：是否在等回包；扫描窗口到期由 finishScanByDeadline 收束 */
    private var scanPending = false
    /**
     * Uptime deadline checked only by poll, so a scan closes on the first poll at or after it.
     * Example: a scan started at 1000 has deadline 2200; with polls at 2000 and 2500 it closes at
     * 2500.
     */
    private var scanDeadlineAt = 0L
    /**
     * 当前扫描选中的目标：resumed 回包直接选中，resumed=0 的首个回包暂存。
     * tap 触发 freeze 时用；进 PICK 或扫描取消时清空。
     */
    private var chosenPkg: String? = null
    private var chosenItems: JSONArray? = null
    /** freeze 等回包的截止时刻，0=未在等 */
    private var freezeWaitUntil: Long = 0L

    // ---- BroadcastReceiver ----
    private var receiver: BroadcastReceiver? = null

    // ---- 日志节流（key -> 上次输出时刻） ----
    private val throttleAt = HashMap<String, Long>()

    /**
     * 启动桥接：准备 pick.report 基线与 bridge.ready、接续 cmd/declare seq、注册结果广播、起轮询。
     * 已在运行则忽略。
     */
    fun ensureRunning() {
        // Posting serializes start-up with the poll loop; the running check makes repeated calls
        // harmless.
        main.post {
            if (running) return@post
            // Reflection can yield null, for example before the application object exists; the
            // bridge then stays stopped and a later call can retry.
            val ctx = resolveAppContext()
            if (ctx == null) {
                throttledLog("no-ctx", "start skipped: no application context")
                return@post
            }
            appContext = ctx

            // A child path of "" resolves to the files directory itself.
            val dir = File(ctx.filesDir, "")
            if (!dir.isDirectory && !dir.mkdirs()) Lg.w(TAG, "mkdir fail path=${dir.absolutePath}")

            val report = File(dir, "pick.report")
            if (!report.exists()) {
                try {
                    report.writeText(REPORT_BASELINE)
                    Lg.i(TAG, "report baseline created")
                } catch (t: Throwable) {
                    Lg.w(TAG, "baseline write fail", t)
                }
            }
            val ready = File(dir, "bridge.ready")
            // Written once with "1"; a write failure here is dropped without a log.
            if (!ready.exists()) runCatching { ready.writeText("1") }
            reportFile = report

            // cmd seq 接续：从现存 pick.cmd 首行的 seq= 起步，确保本次 seq 单调递增。
            val cmdProbe = File(dir, "pick.cmd")
            try {
                if (cmdProbe.exists()) {
                    // Only the first line is read. It is split on single spaces and the first
                    // seq=N token is used, so "v1 EXIT seq=17" makes the next command seq 18. The
                    // counter is only raised, never lowered.
                    val first = cmdProbe.bufferedReader().use { it.lineSequence().firstOrNull() }
                    val existing = first?.split(' ')
                        ?.firstNotNullOfOrNull { if (it.startsWith("seq=")) it.removePrefix("seq=").toIntOrNull() else null }
                    if (existing != null && existing > cmdSeq.get()) cmdSeq.set(existing)
                }
            } catch (t: Throwable) {
                Lg.w(TAG, "cmd seq inherit fail", t)
            }
            cmdFile = cmdProbe

            // declare seq 接续：同理从现存 declare.json 取 seq 起步。
            val declareProbe = File(dir, "declare.json")
            try {
                if (declareProbe.exists()) {
                    // Takes the first "seq": followed by digits, with no space after the colon,
                    // which is the exact form writeDeclare produces.
                    val m = Regex("\"seq\":(\\d+)").find(declareProbe.readText())
                    m?.groupValues?.get(1)?.toIntOrNull()?.let { if (it > declareSeq) declareSeq = it }
                }
            } catch (t: Throwable) {
                Lg.w(TAG, "declare seq inherit fail", t)
            }
            declareFile = declareProbe

            // 状态复位：sawFirstReport=false → 下轮 poll 首包只做基线对齐。
            sawFirstReport = false
            lastStateSeq = 0
            lastTapSeq = 0
            scanPending = false
            scanDeadlineAt = 0L
            chosenPkg = null
            chosenItems = null
            freezeWaitUntil = 0L

            registerResultReceiver(ctx)
            running = true
            // Starting the probe clock here puts the first ball probe about five seconds after
            // start, not on the first poll.
            lastProbeAt = SystemClock.uptimeMillis()
            // The first poll runs on the next turn of the main loop, not after a 500 ms delay.
            main.post(pollTask)
            Lg.i(TAG, "bridge started dir=${dir.absolutePath}")
        }
    }

    /** 停止桥接：停轮询、注销结果广播、把 declare.json 复位为 state=off。 */
    fun shutdown(reason: String = "stop") {
        main.post {
            if (!running) return@post
            // Clearing running also stops a pollTask that has already been dequeued, because run
            // checks the flag first.
            running = false
            main.removeCallbacks(pollTask)
            unregisterResultReceiver()
            // 复位 declare.json 为 state=off
            try {
                // writeDeclare raises the declare seq, so the off state is a new entry for whoever
                // reads the file.
                writeDeclare("off", null)
            } catch (t: Throwable) {
                Lg.w(TAG, "declare off write fail", t)
            }
            Lg.i(TAG, "bridge stopped reason=$reason")
        }
    }

    // ---- 主轮询（state + tapSeq + 超时收尾） ----

    private val pollTask = object : Runnable {
        override fun run() {
            if (!running) return
            poll()
            // 每隔 PROBE_MS 探活一次小球
            val now = SystemClock.uptimeMillis()
            if (now - lastProbeAt >= PROBE_MS) {
                lastProbeAt = now
                RootBallLauncher.probeBall()
            }
            // Rescheduled after the work, so the real period is 500 ms plus the time the poll and
            // probe take.
            main.postDelayed(this, POLL_MS)
        }
    }

    private fun poll() {
        val reportFileLocal = reportFile ?: run {
            throttledLog("no-report-file", "report file missing")
            return
        }
        val text: String
        try {
            text = reportFileLocal.readText()
        } catch (t: Throwable) {
            throttledLog("read-fail", "report read fail: ${t.javaClass.simpleName}")
            return
        }
        val snap = parseReport(text) ?: run {
            throttledLog("parse-fail", "report parse fail")
            return
        }

        // This branch runs once after each start. Tapping or switching that happened before the
        // bridge ran is absorbed into the baseline.
        if (!sawFirstReport) {
            // 首次读到：基线对齐，不因历史 tapSeq 发 freeze
            sawFirstReport = true
            lastTapSeq = snap.tapSeq
            lastStateSeq = snap.stateSeq
            if (snap.state == "PICK") {
                // 启动时已在 PICK：补扫一次。
                Lg.i(TAG, "start mid-pick, catch-up scan stateSeq=${snap.stateSeq}")
                startScan()
            }
        } else {
            // stateSeq 跃迁
            if (snap.stateSeq != lastStateSeq) {
                // A PICK report with a new seq restarts the scan even if the previous state was
                // also PICK. A NORMAL report cancels only a scan that is still pending; a target
                // already chosen stays until the next scan.
                lastStateSeq = snap.stateSeq
                if (snap.state == "PICK") {
                    // 进 PICK：发 scan（清空 chosen + 开扫描窗口）
                    startScan()
                } else if (scanPending) {
                    // 回到 NORMAL：取消进行中的扫描
                    scanPending = false
                    chosenPkg = null
                    chosenItems = null
                    Lg.i(TAG, "scan cancelled: state->NORMAL seq=${snap.stateSeq}")
                }
            }

            // tapSeq 变化
            if (snap.tapSeq != lastTapSeq) {
                // A lower tapSeq, for example after pick.report is recreated with the baseline,
                // only re-baselines and fires nothing.
                val fire = snap.tapSeq > lastTapSeq   // 递增才发
                lastTapSeq = snap.tapSeq
                if (fire) startFreeze(snap.tapX, snap.tapY)
            }
        }

        // 扫描窗口到期：有暂存候选则写 ENTER，否则写 EXIT
        if (scanPending && SystemClock.uptimeMillis() >= scanDeadlineAt) finishScanByDeadline()

        // freeze 等回包超时：只记日志
        if (freezeWaitUntil > 0L && SystemClock.uptimeMillis() >= freezeWaitUntil) {
            // The timeout only clears the marker. A late freeze result is still handled, because
            // onFreezeResult does not check it.
            freezeWaitUntil = 0L
            Lg.i(TAG, "freeze no reply")
        }
    }

    /** pick.report 首个非空行解析出的状态快照；'=' 切键值对，未知键忽略。 */
    private class ReportSnap(
        val state: String,
        val stateSeq: Int,
        val tapSeq: Int,
        val tapX: Int,
        val tapY: Int,
    )

    /** 解析失败（头不符 / 缺关键键 / 数值坏 / state 未知）→ null。 */
    private fun parseReport(text: String): ReportSnap? {
        /**
         * Only the first non-blank line matters; anything after it is ignored.
         */
        val line = text.lineSequence().firstOrNull { it.isNotBlank() } ?: return null
        val parts = line.split(' ')
        /**
         * Needs at least four space-separated tokens and a leading v1. The baseline line has
         * exactly four.
         */
        if (parts.size < 4 || parts[0] != "v1") return null
        var state = ""
        var stateSeq = -1
        var tapSeq = -1
        var tapX = 0
        var tapY = 0
        for (p in parts) {
            val eq = p.indexOf('=')
            // Skips tokens with no '=' or an empty key, such as the leading v1; an unknown key is
            // ignored, and a repeated key keeps its last value.
            if (eq <= 0) continue
            val k = p.substring(0, eq)
            val vStr = p.substring(eq + 1)
            when (k) {
                "state" -> state = vStr
                "stateSeq" -> stateSeq = vStr.toIntOrNull() ?: return null
                "tapSeq" -> tapSeq = vStr.toIntOrNull() ?: return null
                "tap" -> {
                    val comma = vStr.split(',')
                    // continue moves on to the next token. A tap value without a comma leaves the
                    // coordinates at 0,0, and a bad number becomes 0.
                    if (comma.size < 2) continue
                    tapX = comma[0].toIntOrNull() ?: 0
                    tapY = comma[1].toIntOrNull() ?: 0
                }
            }
        }
        if (state != "PICK" && state != "NORMAL") return null
        /**
         * The -1 defaults make a report without stateSeq or tapSeq fail, while a missing tap is
         * allowed.
         */
        if (stateSeq < 0 || tapSeq < 0) return null
        return ReportSnap(state, stateSeq, tapSeq, tapX, tapY)
    }

    /** 向每个目标包发 BALL_SCAN_REQUEST，开启扫描窗口并清空 chosen。 */
    private fun startScan() {
        // The window opens and the chosen target is cleared before the context check. If sending
        // is skipped, the deadline still closes the scan and writes EXIT.
        scanPending = true
        scanDeadlineAt = SystemClock.uptimeMillis() + SCAN_WINDOW_MS
        chosenPkg = null
        chosenItems = null
        val ctx = appContext
        if (ctx == null) {
            throttledLog("no-ctx", "scan send skipped: no context")
            return
        }
        var sent = 0
        // The destructuring takes only the first component of each TARGETS entry as the package
        // name.
        for ((pkg) in BallProtocol.TARGETS) {
            try {
                val intent = Intent(ACTION_SCAN_REQUEST)
                    .setPackage(pkg)
                    .putExtra("pkg", pkg)
                // sent counts send calls that did not throw, not replies received.
                sendSharingBroadcast(ctx, intent)
                sent++
            } catch (t: Throwable) {
                Lg.w(TAG, "scan send fail pkg=$pkg", t)
            }
        }
        Lg.i(TAG, "scan -> $sent targets")
    }

    /**
     * BALL_SCAN_RESULT 收端。items 为空则忽略；resumed=1 直接选中并写 ENTER，结束扫描；
     * resumed=0 且尚未暂存时先暂存候选，等 resumed 回包或扫描窗口到期。
     */
    internal fun onScanResult(intent: Intent) {
        if (!running) return
        // Once a resumed reply or the deadline ends the scan, any further replies land here and
        // are dropped.
        if (!scanPending) {
            throttledLog("scan-late", "scan result while no pending scan")
            return
        }
        val pkg = intent.getStringExtra("pkg")
        val resumed = intent.getBooleanExtra("resumed", false)
        val raw = intent.getStringExtra("items")
        var items: JSONArray? = null
        if (raw != null) {
            try {
                // Malformed JSON is treated like an empty list: no candidate.
                items = JSONArray(raw)
            } catch (t: Throwable) {
                Lg.w(TAG, "scan items parse fail pkg=$pkg", t)
            }
        }
        val itemCount = items?.length() ?: 0
        if (items == null || itemCount == 0) {
            Lg.i(TAG, "scan reply pkg=$pkg items=$itemCount resumed=$resumed (no candidate)")
            return
        }
        // A resumed reply wins at once and replaces any interim candidate. Ending the scan here
        // makes the deadline check do nothing.
        if (resumed) {
            chosenPkg = pkg
            chosenItems = items
            scanPending = false
            freezeWaitUntil = 0L
            writeEnter(items)
            Lg.i(TAG, "scan chosen pkg=$pkg resumed=1 items=$itemCount")
        } else if (chosenPkg == null && chosenItems == null) {
            // 暂存候选，先不写 ENTER
            chosenPkg = pkg
            // Only the first non-resumed reply with items is kept. Later ones are logged and
            // dropped, so the earliest package to answer is used unless a resumed reply arrives
            // first.
            chosenItems = items
            Lg.i(TAG, "scan interim pkg=$pkg resumed=0 items=$itemCount (await resumed)")
        } else {
            throttledLog("scan-second", "second interim reply pkg=$pkg items=$itemCount")
        }
    }

    /** 扫描窗口到期收束：有暂存候选则用它写 ENTER，完全无候选则写 EXIT。 */
    private fun finishScanByDeadline() {
        scanPending = false
        val pickedPkg = chosenPkg
        val pickedItems = chosenItems
        if (pickedPkg != null && pickedItems != null) {
            // The interim target stays in chosenPkg, so the next tap freezes it.
            writeEnter(pickedItems)
            Lg.i(TAG, "scan deadline, interim used pkg=$pickedPkg items=${pickedItems.length()}")
        } else {
            Lg.w(TAG, "no scan target, exit")
            // Reached when no reply had items, including when every send failed or the context was
            // missing.
            writeExit()
        }
    }

    // ---- freeze 发送 ----

    /** 有候选才向其发 freeze；发不发都随后写 EXIT。 */
    private fun startFreeze(x: Int, y: Int) {
        // May be a resumed pick, an interim pick, or null after a cancelled or empty scan or
        // before any scan in this run.
        val targetPkg = chosenPkg
        Lg.i(TAG, "" + x + "" + y + " target=" + targetPkg)
        if (targetPkg != null) {
            try {
                // A missing context is thrown into the catch below, so it is logged like any other
                // send failure.
                val ctx = appContext ?: throw IllegalStateException("no app context")
                // Only the tap point is sent; the width and height extras are fixed at 0.
                val intent = Intent(ACTION_FREEZE_REQUEST)
                    .setPackage(targetPkg)
                    .putExtra("pkg", targetPkg)
                    .putExtra("x", x)
                    .putExtra("y", y)
                    .putExtra("w", 0)
                    .putExtra("h", 0)
                sendSharingBroadcast(ctx, intent)
                freezeWaitUntil = SystemClock.uptimeMillis() + FREEZE_WAIT_MS
                Lg.i(TAG, "freeze sent pkg=$targetPkg")
            } catch (t: Throwable) {
                Lg.w(TAG, "freeze send fail pkg=$targetPkg", t)
                freezeWaitUntil = 0L
            }
        } else {
            Lg.w(TAG, "tap without scan target, skip freeze")
        }
        // EXIT follows every tap whether or not a freeze was sent, so the picker leaves without
        // waiting for the reply.
        writeExit()
    }

    // ---- 广播结果处理 ----

    /** BALL_FREEZE_RESULT 收端：成功且带齐六个 geom extras 时写 declare.json。 */
    internal fun onFreezeResult(intent: Intent) {
        freezeWaitUntil = 0L
        val ok = intent.getBooleanExtra("ok", false)
        val label = intent.getStringExtra("label").orEmpty()
        val reason = intent.getStringExtra("reason").orEmpty()
        if (ok) {
            Lg.i(TAG, "freeze ok label=$label")
            // Int.MIN_VALUE marks a missing extra. Any one missing skips declare, and so does a
            // real value equal to Int.MIN_VALUE.
            val gx = intent.getIntExtra("gx", Int.MIN_VALUE)
            val gy = intent.getIntExtra("gy", Int.MIN_VALUE)
            val gw = intent.getIntExtra("gw", Int.MIN_VALUE)
            val gh = intent.getIntExtra("gh", Int.MIN_VALUE)
            val corner = intent.getIntExtra("corner", Int.MIN_VALUE)
            val shape = intent.getIntExtra("shape", Int.MIN_VALUE)
            if (gx != Int.MIN_VALUE && gy != Int.MIN_VALUE && gw != Int.MIN_VALUE &&
                gh != Int.MIN_VALUE && corner != Int.MIN_VALUE && shape != Int.MIN_VALUE
            ) {
                // The array order gx, gy, gw, gh, corner, shape matches the indices writeDeclare
                // reads.
                writeDeclare("on", intArrayOf(gx, gy, gw, gh, corner, shape))
                return
            }
            Lg.w(TAG, "freeze ok without geom extras, declare skipped")
        } else {
            Lg.w(TAG, "freeze fail reason=$reason")
        }
    }

    // ---- cmd 写入（ENTER/EXIT） ----

    /** 写 ENTER cmd：items 中最多 MAX_BOXES 个 box，每个一行。 */
    private fun writeEnter(items: JSONArray) {
        // The seq is taken before the write, so a failed write still uses up a number.
        val seq = cmdSeq.incrementAndGet()
        val sb = StringBuilder()
        sb.append("v1 ENTER seq=").append(seq).append('\n')
        // n is the capped index range. Entries that are not objects are skipped but still counted,
        // and kept entries keep their original index. Example: three items where item 1 is a
        // string give lines i=0 and i=2, and the log says boxes=3.
        val n = minOf(items.length(), MAX_BOXES)
        for (i in 0 until n) {
            // Missing numeric fields become 0 through optInt.
            val o = items.optJSONObject(i) ?: continue
            sb.append("{\"i\":").append(i)
                .append(",\"x\":").append(o.optInt("x"))
                .append(",\"y\":").append(o.optInt("y"))
                .append(",\"w\":").append(o.optInt("w"))
                .append(",\"h\":").append(o.optInt("h"))
                .append(",\"fixed\":").append(o.optInt("fixed"))
                .append("}\n")
        }
        writeCmd(sb.toString(), "ENTER boxes=$n")
    }

    private fun writeExit() {
        val seq = cmdSeq.incrementAndGet()
        writeCmd("v1 EXIT seq=" + seq + "\n", "EXIT")
    }

    /**
     * 原子写 pick.cmd：先写临时文件再 renameTo（同目录，免中途被读到半截内容）。
     * 写失败只 log，不影响主流程。
     */
    private fun writeCmd(text: String, what: String) {
        val f = cmdFile ?: run {
            throttledLog("no-cmd-file", "cmd write skipped ($what): no file")
            return
        }
        try {
            val parent = f.parentFile
            // The temporary file sits in the same directory. On the Linux file system Android
            // uses, a rename within one directory replaces the target in one step.
            val tmp = File(parent, f.name + ".tmp")
            tmp.writeText(text)
            if (!tmp.renameTo(f)) {
                // renameTo 失败则退化为直接覆盖写
                Lg.w(TAG, "cmd rename fail, non-atomic fallback $what")
                // Fallback path: a reader may briefly see partial content here.
                f.writeText(text)
                tmp.delete()
            }
            // The logged first line is the header with the seq.
            Lg.i(TAG, "cmd written $what seq-line=${text.lineSequence().first()}")
        } catch (t: Throwable) {
            Lg.w(TAG, "cmd write fail $what", t)
        }
    }

    // ---- declare.json 写入 ----

    /**
     * 原子写 declare.json：先写 .tmp 再 renameTo（同目录，免中途被读到半截）。
     * 带 geom 时附上 geom、corner、shape 与固定 params；state=off 不带。
     * 写失败只 log。
     */
    private fun writeDeclare(state: String, geom: IntArray?) {
        val f = declareFile ?: run {
            throttledLog("no-declare-file", "declare write skipped ($state): no file")
            return
        }
        // Raised before the write, so a failed write still advances the seq.
        declareSeq += 1
        // seq 单调递增写入 JSON
        val sb = StringBuilder(192)
        sb.append("{\"seq\":").append(declareSeq)
        sb.append(",\"state\":\"").append(state).append('"')
        // Only the off path passes null; an array shorter than six also writes no geometry.
        if (geom != null && geom.size >= 6) {
            sb.append(",\"gx\":").append(geom[0])
                .append(",\"gy\":").append(geom[1])
                .append(",\"gw\":").append(geom[2])
                .append(",\"gh\":").append(geom[3])
                .append(",\"corner\":").append(geom[4])
            sb.append(",\"shape\":").append(geom[5])
            // The params block is the same literal on every write that has geometry.
            sb.append(",\"params\":{\"refract\":0.5,\"dispersion\":0.3,\"highlight\":0.6}")
        }
        sb.append('}')
        try {
            val parent = f.parentFile
            val tmp = File(parent, f.name + ".tmp")
            tmp.writeText(sb.toString())
            if (!tmp.renameTo(f)) {
                Lg.w(TAG, "declare rename fail, non-atomic fallback state=$state")
                f.writeText(sb.toString())
                tmp.delete()
            }
            Lg.i(TAG, "declare written state=$state seq=$declareSeq geom=${geom != null}")
        } catch (t: Throwable) {
            Lg.w(TAG, "declare write fail state=$state", t)
        }
    }

    // ---- BroadcastReceiver 注册 ----

    private fun registerResultReceiver(ctx: Context) {
        // A second registration is skipped, so at most one receiver is active.
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    // 只接受能识别出（API 34+）且属于目标包集合的发送方
                    val sender = if (Build.VERSION.SDK_INT >= 34) sentFromPackage else null
                    if (sender == null || sender !in BallProtocol.TARGET_PKG_SET) {
                        throttledLog("reject", "reject result action=${intent.action} sender=${sender}")
                        return
                    }
                    // Other actions are ignored even from an accepted sender.
                    when (intent.action) {
                        ACTION_SCAN_RESULT -> onScanResult(intent)
                        ACTION_FREEZE_RESULT -> onFreezeResult(intent)
                    }
                } catch (t: Throwable) {
                    Lg.w(TAG, "onReceive error action=${intent.action}", t)
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(ACTION_SCAN_RESULT)
            addAction(ACTION_FREEZE_RESULT)
        }
        try {
            // From API 33 a receiver for broadcasts from other apps must be registered with an
            // explicit exported flag.
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.registerReceiver(r, filter, Context.RECEIVER_EXPORTED)
            } else {
                ctx.registerReceiver(r, filter)
            }
            receiver = r
        } catch (t: Throwable) {
            Lg.w(TAG, "register result receiver failed", t)
        }
    }

    private fun unregisterResultReceiver() {
        // The field is cleared before unregistering, so a failed unregister still lets a later
        // start register again.
        val r = receiver ?: return
        receiver = null
        try {
            appContext?.unregisterReceiver(r)
        } catch (t: Throwable) {
            Lg.w(TAG, "unregister receiver failed", t)
        }
    }

    // ---- 日志节流 ----

    internal fun throttledLog(key: String, msg: String) {
        // Limits each key to one log per five seconds. Example: key logged at 10000, a repeat at
        // 12000 is dropped, and one at 15000 is printed.
        val now = SystemClock.uptimeMillis()
        val last = throttleAt[key] ?: 0L
        if (now - last < THROTTLE_MS) return
        throttleAt[key] = now
        Lg.i(TAG, "$msg (key=$key)")
    }
}

/**
 * Sends a broadcast; on API 34+ the sender identity is shared with the receiver.
 */
fun sendSharingBroadcast(ctx: Context, intent: Intent) {
    return if (Build.VERSION.SDK_INT >= 34) {
        // Identity sharing lets the receiving side read this package through sentFromPackage.
        val opts = BroadcastOptions.makeBasic().setShareIdentityEnabled(true)
        ctx.sendBroadcast(intent, null, opts.toBundle())
    } else ctx.sendBroadcast(intent)
}

/**
 * Returns the application context via reflection on ActivityThread.currentApplication,
 * or null if it is unavailable.
 */
fun resolveAppContext(): Context? {
    return try {
        // ActivityThread is a non-public framework class, so it is found by name; any failure
        // returns null.
        val cls = Class.forName("android.app.ActivityThread")
        val app = cls.getMethod("currentApplication").invoke(null) as? Context
        app?.applicationContext
    } catch (_: Throwable) { null }
}
