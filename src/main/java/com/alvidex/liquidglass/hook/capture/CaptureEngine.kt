/*
 * Forwards capture requests to callbacks supplied through attach, logging each request through
 * EngineLog first. Each trigger or start method maps to exactly one stored callback and passes its
 * arguments through unchanged. Until attach runs, every callback is null, so calls only log and do
 * nothing. A later attach replaces all seven callbacks together.
 */
package com.alvidex.liquidglass.hook.capture

import com.alvidex.liquidglass.hook.spec.EngineLog

// 捕获引擎入口。
// 归属方在 attach 注入回调；
// 调用方只通过这里触发捕获，不感知具体实现。

object CaptureEngine {
    private var onBackground: ((Boolean) -> Unit)? = null
    /**
     * Parameters in order: burst stop predicate, log tag, pause during panel expansion,
     * main-thread sync of the first frame, and bypass of main-sync dedup.
     * triggerFirstFrameCaptureWithBurst passes its arguments in this same order.
     */
    private var onFirstFrame: ((() -> Boolean, String, Boolean, Boolean, Boolean) -> Unit)? =
        null
    private var onMainThread: (() -> Unit)? = null
    private var onHeadsUpContinuous: (() -> Unit)? = null
    private var onPanelContinuous: (() -> Unit)? = null
    private var onCardContinuous: (() -> Unit)? = null
    private var onBannerContinuous: ((Boolean) -> Unit)? = null

    /**
     * All seven callbacks are required, so there is no partial attach. The triggers have effect
     * only after this call.
     */
    fun attach(
        background: (Boolean) -> Unit,
        mainThread: () -> Unit,
        firstFrame: (() -> Boolean, String, Boolean, Boolean, Boolean) -> Unit,
        headsUpContinuous: () -> Unit,
        panelContinuous: () -> Unit,
        cardContinuous: () -> Unit,
        bannerContinuous: (Boolean) -> Unit,
    ) {
        onBackground = background
        onMainThread = mainThread
        onFirstFrame = firstFrame
        onHeadsUpContinuous = headsUpContinuous
        onPanelContinuous = panelContinuous
        onCardContinuous = cardContinuous
        onBannerContinuous = bannerContinuous
    }

    /**
     * contentChange defaults to true, so a bare call is forwarded as a content change.
     */
    fun triggerBackgroundCapture(contentChange: Boolean = true) {
        EngineLog.log("CaptureEngine", "triggerBackground contentChange=$contentChange")
        onBackground?.invoke(contentChange)
    }

    fun triggerBackgroundCaptureOnMainThread() {
        EngineLog.log("CaptureEngine", "triggerBackgroundMainThread")
        onMainThread?.invoke()
    }

    fun triggerFirstFrameCaptureWithBurst(
        burstStop: () -> Boolean,
        logTag: String,
        pauseDuringPanelExpansion: Boolean,
        mainThreadSyncFirstFrame: Boolean = false,
        bypassMainSyncDedup: Boolean = false,
    ) {
        EngineLog.log(
            "CaptureEngine",
            "triggerFirstFrame tag=$logTag pauseOnExpand=$pauseDuringPanelExpansion " +
                "sync=$mainThreadSyncFirstFrame bypassDedup=$bypassMainSyncDedup",
        )
        // When omitted, the two sync flags reach the callback as false.
        onFirstFrame?.invoke(burstStop, logTag, pauseDuringPanelExpansion, mainThreadSyncFirstFrame, bypassMainSyncDedup)
    }

    fun startHeadsUpContinuousCapture() {
        EngineLog.log("CaptureEngine", "startContinuous headsup")
        onHeadsUpContinuous?.invoke()
    }

    fun startPanelContinuousCapture() {
        EngineLog.log("CaptureEngine", "startContinuous panel")
        onPanelContinuous?.invoke()
    }

    fun startCardBackgroundContinuousCapture() {
        EngineLog.log("CaptureEngine", "startContinuous card")
        onCardContinuous?.invoke()
    }

    /**
     * force defaults to false, and the value is handed to the banner callback as is.
     */
    fun startSimpleBannerContinuousCapture(force: Boolean = false) {
        EngineLog.log("CaptureEngine", "startContinuous banner force=$force")
        onBannerContinuous?.invoke(force)
    }
}
