package com.alvidex.liquidglass.hook

import android.graphics.Bitmap
import android.os.IBinder
import android.os.SystemClock
import android.view.SurfaceControl
import com.alvidex.liquidglass.engine.SafetyFuse
import com.alvidex.liquidglass.log.Lg
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ScreenCapture 类族解析与抓屏熔断。
 *
 * `android.window.ScreenCapture` 及其内部类按解析出的活跃类族根
 * （`ScreenCaptureInternal` 或 `ScreenCapture`）加载；抓屏失败累计到 [SafetyFuse]，
 * 熔断后 [beginCapture] 返回 false，玻璃源退回系统 blur。
 */
object CaptureApi {

    // 对比 VersionPool 期望的抓屏族与实测结果，只记日志；任何异常都不外抛。
    fun logAudit(pkg: String, ver: Long, loader: ClassLoader?) {
        try {
            val rev = probedRev(loader)
            val expected = VersionPool.query(pkg, ver).profile.captureRev
            if (expected != CaptureRev.UNKNOWN && expected != rev) {
                Lg.w(TAG, "lg-capture-audit MISMATCH pkg=$pkg ver=$ver expected=$expected probed=$rev")
            } else {
                Lg.i(TAG, "lg-capture-audit pkg=$pkg ver=$ver expected=$expected probed=$rev")
            }
        } catch (t: Throwable) {
            Lg.w(TAG, "lg-capture-audit failed ${t.javaClass.simpleName}")
        }
    }

    @Volatile private var fuseTripped = false // 熔断后保持 true
    @Volatile private var lastSkipLogAt = 0L // 跳过告警节流（每 10s 一次）

    /** 有尚未重置的失败时为 true；为 false 时 [recordSuccess] 直接返回，不触碰 fuse。 */
    @Volatile private var pendingFailures = false

    private val fuse = SafetyFuse()
    private val fuseArmed = AtomicBoolean(false)

    /** 抓屏入口：未熔断返回 true；熔断后返回 false，并节流输出跳过告警。 */
    fun beginCapture(): Boolean {
        if (!fuseTripped) return true
        val now = SystemClock.uptimeMillis()
        if (now - lastSkipLogAt >= SKIP_LOG_MS) {
            lastSkipLogAt = now
            Lg.w(TAG, "lg-capture-skip: fuse tripped, glass source falls back to system blur")
        }
        return false
    }

    /**
     * 同步抓整屏一帧（[display] 为 null 时取默认屏），按 [scale] 缩放，[exclude] 图层不入画面；
     * 类族经 [load] 解析。硬件位图不能下采样：拷成软件位图给 LowResTier。
     */
    fun captureDisplay(loader: ClassLoader?, scale: Float, display: IBinder? = null, exclude: SurfaceControl? = null): Bitmap {
        val builder = load("$LEGACY\$DisplayCaptureArgs\$Builder", loader).getConstructor(IBinder::class.java).newInstance(display)
        val b = builder.javaClass
        b.getMethod("setFrameScale", Float::class.javaPrimitiveType).invoke(builder, scale)
        exclude?.let { b.getMethod("setExcludeLayers", Array<SurfaceControl>::class.java).invoke(builder, arrayOf(it)) }
        val args = b.getMethod("build").invoke(builder)
        val capture = load(LEGACY, loader)
        val listener = capture.getMethod("createSyncCaptureListener").invoke(null)
        capture.methods.first { it.name == "captureDisplay" && it.parameterCount == 2 }.invoke(null, args, listener)
        val buffer = listener.javaClass.getMethod("getBuffer").invoke(listener) ?: error("no screenshot buffer")
        val bmp = buffer.javaClass.getMethod("asBitmap").invoke(buffer) as Bitmap
        return if (bmp.config == Bitmap.Config.HARDWARE) bmp.copy(Bitmap.Config.ARGB_8888, false) else bmp
    }

    /** 记录一次抓屏失败；首次调用时注册熔断策略。 */
    fun recordFailure(reason: String) {
        armFuse()
        pendingFailures = true
        fuse.recordFailure("capture", reason)
    }

    /** 抓屏成功：仅在有待重置的失败时通知 fuse 重置。 */
    fun recordSuccess() {
        if (!pendingFailures) return
        pendingFailures = false
        fuse.recordSuccess("capture")
    }

    /** 是否已熔断。 */
    fun isTripped(): Boolean = fuseTripped

    /**
     * 首次调用时注册 capture 熔断策略（6 次 / 60s）；`fuseArmed` CAS 保证只注册一次。
     * 触发回调置 [fuseTripped] 并输出 ERROR 日志。
     */
    private fun armFuse() {
        if (!fuseArmed.compareAndSet(false, true)) return
        fuse.register(
            FUSE_DOMAIN,
            SafetyFuse.Policy(FUSE_THRESHOLD, FUSE_WINDOW_MS),
        ) { report ->
            fuseTripped = true
            Lg.e(TAG, "lg-fuse: capture tripped failures=${report.failures} reason=${report.reason}; glass source falls back to system blur")
        }
    }

    /** 通过 [resolve] 判断抓屏族：INTERNAL / LEGACY；解析失败视为 UNSUPPORTED。 */
    fun probedRev(loader: ClassLoader?): CaptureRev = runCatching {
        if (resolve(loader) == INTERNAL) CaptureRev.INTERNAL else CaptureRev.LEGACY
    }.getOrElse { CaptureRev.UNSUPPORTED }

    /** 两代抓屏类族根名。 */
    private const val INTERNAL = "android.window.ScreenCaptureInternal"
    private const val LEGACY = "android.window.ScreenCapture"

    /** 解析得到的活跃类族根；首次需要时由 [load] 写入。 */
    @Volatile private var resolved: String? = null

    /**
     * `android.window.ScreenCapture` 及其 `$` 内部类按活跃类族根加载；其它类名原样加载。
     * 首次调用走 [resolve] 并缓存结果。
     */
    fun load(name: String, loader: ClassLoader?): Class<*> {
        if (name != LEGACY && !name.startsWith("$LEGACY\$")) {
            // 非抓屏类族请求：原样加载。
            return if (loader != null) Class.forName(name, false, loader) else Class.forName(name)
        }
        val root = resolved ?: synchronized(this) {
            resolved ?: resolve(loader).also { resolved = it }
        }
        val target = root + name.removePrefix(LEGACY)
        return Class.forName(target, false, loader)
    }

    /**
     * 按 INTERNAL → LEGACY 顺序返回第一个完整的类族根；都不完整时记一次失败并抛
     * [ClassNotFoundException]。
     */
    private fun resolve(loader: ClassLoader?): String {
        for (root in listOf(INTERNAL, LEGACY)) {
            try {
                val cls = Class.forName(root, false, loader)
                // 确认类族完整：CaptureArgs.Builder.build、DisplayCaptureArgs.Builder、
                // createSyncCaptureListener 均须存在。
                Class.forName("$root\$CaptureArgs\$Builder", false, loader).getMethod("build")
                Class.forName("$root\$DisplayCaptureArgs\$Builder", false, loader)
                cls.getMethod("createSyncCaptureListener")
                logThrottled("capture-family", "抓屏类族解析成功 root=$root")
                return root
            } catch (_: ClassNotFoundException) {
                // try next root
            } catch (_: NoSuchMethodException) {
                // 方法缺失：同样尝试下一个类族根。
            }
        }
        val err = ClassNotFoundException("抓屏类族缺失：ScreenCaptureInternal/ScreenCapture 均不完整")
        logThrottled("capture-family-miss", "抓屏类族解析失败：两代族都不完整", err)
        recordFailure("capture-family-miss") // 类族缺失计入 capture 熔断
        throw err
    }

    // 按 key 节流日志，避免同一条告警反复刷屏。
    private val throttleAt = ConcurrentHashMap<String, Long>()
    private fun logThrottled(key: String, msg: String, t: Throwable? = null) {
        val now = SystemClock.uptimeMillis()
        val last = throttleAt[key]
        if (last != null && now - last < THROTTLE_MS) return
        throttleAt[key] = now
        // 条目超过 64 个时整体清空，防止表无限增长。
        if (throttleAt.size > 64) throttleAt.clear()
        if (t != null) Lg.w(TAG, "[$key] $msg", t) else Lg.i(TAG, "[$key] $msg")
    }

    private const val THROTTLE_MS = 2000L
    private const val TAG = "lg-capture"

    // capture 熔断策略：60s 内 6 次失败即熔断。
    private const val FUSE_DOMAIN = "capture"
    private const val FUSE_THRESHOLD = 6
    private const val FUSE_WINDOW_MS = 60_000L
    private const val SKIP_LOG_MS = 10_000L
}
