/*
 * Starts, stops and checks a root helper process through su, and exposes a four-value State that
 * the settings UI observes through onState. Every su call runs on the single io thread, so starts,
 * stops and probes execute in the order they were submitted. State changes are posted back to the
 * main looper. The helper's pid is kept in ball.pid inside the app filesDir, which is also the
 * directory passed to the helper. A successful start or probe brings PickBridge up, and a stop or
 * a failed probe shuts it down.
 */
package com.alvidex.liquidglass.debug

import android.os.Handler
import android.os.Looper
import com.alvidex.liquidglass.log.Lg
import com.alvidex.liquidglass.sf.SfGlassChannel
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Root 悬浮球的启停与探活。
 *
 * 球是设备侧的 root 进程（悬浮球 + 截屏选取器），经 su 以 `lg_ball <桥目录>` 起在后台，
 * pid 记在桥目录的 ball.pid；它与 [PickBridge] 经同一目录的 pick.cmd / pick.report / declare.json 交互。
 * 桥随球起停：球起来后 ensureRunning，停球或探活发现球已退出时 shutdown。
 * su 调用都在 [io] 单线程上，状态变化经 [onState] 回主线程（设置页的状态 chip）。
 */
object RootBallLauncher {

    private const val TAG = "RootBallLauncher"
    private const val BALL_BIN = "lg_ball"
    private const val PID_FILE = "ball.pid"
    /**
     * Printed by the su scripts only when kill -0 finds the recorded pid alive. The scripts judge
     * success by this marker in stdout alone.
     */
    private const val UP_MARK = "BALL_UP"

    enum class State { IDLE, STARTING, RUNNING, ERROR }

    @Volatile var state: State = State.IDLE
        private set

    /** 状态变化回调，主线程调用。 */
    @Volatile var onState: ((State) -> Unit)? = null

    /**
     * A daemon thread, so a pending su call does not keep the process alive. Being a single
     * thread, it serialises every script.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "root-ball-io").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Ensures at most one probe is queued or running; calls made while one is pending are dropped.
     */
    private val probing = AtomicBoolean(false)

    /** 起球：su 后台起进程，1 秒后仍存活即算起来，随后拉起桥。 */
    fun start() {
        // Calls made while starting or running are ignored. Both IDLE and ERROR allow a new start.
        if (state == State.STARTING || state == State.RUNNING) return
        // Without an application context there is no directory for the pid file, so the attempt
        // ends in ERROR at once.
        val dir = bridgeDir() ?: run { Lg.w(TAG, "start skipped: no application context"); setState(State.ERROR); return }
        setState(State.STARTING)
        io.execute {
            val pid = File(dir, PID_FILE).absolutePath
            // The script backgrounds the helper with the directory as its argument, writes its
            // pid, waits one second, and prints the marker only if the process still exists then.
            // A helper that exits within that second counts as a failure.
            val r = SfGlassChannel.runSu(
                "nohup $BALL_BIN '${dir.absolutePath}' >/dev/null 2>&1 &\n" +
                    "echo \$! > '$pid'\nsleep 1\nkill -0 \$(cat '$pid') && echo $UP_MARK\n",
            )
            if (r.out.contains(UP_MARK)) {
                Lg.i(TAG, "ball started")
                PickBridge.ensureRunning()
                setState(State.RUNNING)
            } else {
                Lg.w(TAG, "ball start failed: ${r.err ?: r.summary}")
                setState(State.ERROR)
            }
        }
    }

    /** 停球：先停桥，再经 su 结束球进程。 */
    fun stop() {
        // The bridge is shut down synchronously before the kill is queued, so it is already down
        // when the su call runs.
        PickBridge.shutdown("ball-stop")
        val dir = bridgeDir() ?: run { setState(State.IDLE); return }
        io.execute {
            val pid = File(dir, PID_FILE).absolutePath
            val r = SfGlassChannel.runSu("kill \$(cat '$pid') 2>/dev/null; rm -f '$pid'\n")
            Lg.i(TAG, "ball stopped ok=${r.ok}")
            setState(State.IDLE)
        }
    }

    /**
     * 探活（PickBridge 轮询中每 5 秒在主线程调用；设置页打开时也可调用以刷新状态）。
     * 实际检查在 io 线程：球活着而状态不是运行中 → 接管并拉起桥；运行中的球已退出 → 停桥、报错。
     */
    fun probeBall() {
        if (!probing.compareAndSet(false, true)) return
        io.execute {
            try {
                val up = isBallAlive()
                when {
                    // A live helper found while IDLE or ERROR is adopted. STARTING is excluded so
                    // a probe cannot change state while start is still deciding.
                    up && state != State.RUNNING && state != State.STARTING -> {
                        PickBridge.ensureRunning()
                        setState(State.RUNNING)
                    }
                    !up && state == State.RUNNING -> {
                        Lg.w(TAG, "ball gone")
                        PickBridge.shutdown("ball-gone")
                        setState(State.ERROR)
                    }
                }
            } finally {
                // Released in finally so a throwing su call cannot leave probing stuck at true and
                // block every later probe.
                probing.set(false)
            }
        }
    }

    private fun isBallAlive(): Boolean {
        val dir = bridgeDir() ?: return false
        val pid = File(dir, PID_FILE).absolutePath
        // cat errors are silenced. With no pid file, kill -0 gets no pid, fails, and prints no
        // marker, so the helper counts as dead.
        return SfGlassChannel.runSu("kill -0 \$(cat '$pid' 2>/dev/null) 2>/dev/null && echo $UP_MARK\n").out.contains(UP_MARK)
    }

    /** 与 PickBridge 同一目录：应用的 filesDir。 */
    private fun bridgeDir(): File? = resolveAppContext()?.filesDir

    private fun setState(s: State) {
        state = s
        // state changes immediately on the calling thread, but the callback is posted, so
        // listeners see changes in post order on the main thread.
        main.post { onState?.invoke(s) }
    }
}
