package com.alvidex.liquidglass.engine

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Aggregates the platform-layer objects into one disposable state holder.
 *
 * It subscribes to [TransitionClock] and exposes an immutable [snapshot],
 * subscribe-style listeners, and a [changeSignal] the host can install to be
 * woken on every change.
 */
public class PlatformStateHub(
    public val clock: TransitionClock = TransitionClock(),
    public val capabilities: CapabilityProbe = CapabilityProbe(),
    public val fuse: SafetyFuse = SafetyFuse(),
) {
    @Volatile private var revision = 0L

    /**
     * Copy-on-write lets a listener unsubscribe during notify without breaking the loop in
     * progress.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Signal installed by the host, invoked once per notify after the listeners.
     * Null means no signal.
     */
    @Volatile public var changeSignal: (() -> Unit)? = null

    // Skips duplicate clock emits with the same edge, source and playing state,
    // so each distinct change triggers exactly one notify.
    private var lastEdge: TransitionEdge? = null
    private var lastSource: ClockSource = ClockSource.MANUAL
    private var lastPlaying: Boolean = false

    /**
     * The returned handle is kept so close() can detach from the clock.
     */
    private val clockSubscription: () -> Unit = clock.subscribe { edge, source, _, playing, _ ->
        if (edge != lastEdge || source != lastSource || playing != lastPlaying) {
            lastEdge = edge
            lastSource = source
            lastPlaying = playing
            notifyChanged()
        }
    }

    public fun snapshot(): PlatformSnapshot = PlatformSnapshot(
        revision = revision,
        clock = clock.state(),
        capabilities = capabilities.cachedReports(),
        fuses = fuse.reports(),
    )

    public fun subscribe(listener: () -> Unit): () -> Unit {
        listeners.add(listener)
        // Removes by equality, so one call drops one entry of a listener subscribed twice.
        return { listeners.remove(listener) }
    }

    /** Called on every platform-layer change, advances revision, notifies listeners, and invokes the change signal. */
    public fun notifyChanged() {
        // Advanced before listeners run, so a snapshot taken inside a listener already carries the
        // new revision.
        revision += 1
        for (listener in listeners) listener()
        changeSignal?.invoke()
    }

    public fun close() {
        // After close, clock changes stop notifying, but a direct notifyChanged call still reaches
        // changeSignal.
        clockSubscription()
        listeners.clear()
    }
}
