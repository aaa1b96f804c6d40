/*
 * Holds the progress of one transition edge together with who wrote it, and notifies subscribers
 * on each change. Progress is either set directly (setT, seek), which stops any playback, or
 * played from a start value over a duration and stepped forward by advance. All mutators and
 * state() share the instance lock, and listeners are called from inside that lock with a
 * consistent copy of the fields and an increasing revision.
 */
package com.alvidex.liquidglass.engine

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 转场进度时钟。
 *
 * 进度通过 [setT] / [seek] / [play] 写入；通知 = [state] 不可变快照 + [subscribe]
 * listener。clock 不做 owner 仲裁，只接纳写入并记录 source。
 */
class TransitionClock(
  private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
  private var edge: TransitionEdge? = null

  private var source: ClockSource = ClockSource.MANUAL

  private var t: Float = 0f

  private var playing: Boolean = false

  private var playStartMs: Long = 0L
  private var playDurationMs: Long = 0L
  private var playFromT: Float = 0f

  // Incremented once per notification, so listeners and snapshots can order updates.
  private var revision: Long = 0L

  private val listeners = CopyOnWriteArrayList<ClockListener>()

  /**
   * 返回不可变快照，与进度写入互斥（防撕裂）。
   */
  @Synchronized
  fun state(): ClockState = ClockState(edge, source, t, playing, revision)

  /** 订阅进度通知；返回可调用的退订句柄。 */
  fun subscribe(listener: ClockListener): () -> Unit {
    // The copy-on-write list lets a listener unsubscribe during a notification without disturbing
    // the loop in progress.
    listeners.add(listener)
    return { listeners.remove(listener) }
  }

  /** 以给定 source 写入进度并停止播放；有变化时通知。 */
  @Synchronized
  fun setT(
    edge: TransitionEdge,
    value: Float,
    source: ClockSource,
  ) {
    val clamped = clamp01(value)
    // Including playing means a write that interrupts playback always notifies, even when edge,
    // value and source are unchanged.
    val changed = this.edge != edge || this.t != clamped || this.source != source || playing
    this.edge = edge
    this.t = clamped
    this.source = source
    playing = false
    if (changed) notifyChanged()
  }

  /** 以 MANUAL source 写入。 */
  @Synchronized
  fun seek(
    edge: TransitionEdge,
    value: Float,
  ) {
    setT(edge, value, ClockSource.MANUAL)
  }

  /** 从 [from] 开始按 [durationMs] 自行播放，由 [advance] 推进。 */
  @Synchronized
  fun play(
    edge: TransitionEdge,
    durationMs: Long,
    from: Float = 0f,
    source: ClockSource = ClockSource.PREVIEW,
  ) {
    this.edge = edge
    this.source = source
    playFromT = clamp01(from)
    t = playFromT
    // Forcing at least 1 ms avoids dividing by zero in advance.
    playDurationMs = durationMs.coerceAtLeast(1L)
    playStartMs = nowMs()
    playing = true
    notifyChanged()
  }

  @Synchronized
  fun pause() {
    if (!playing) return
    playing = false
    notifyChanged()
  }

  /**
   * 推进到 [now] 对应的 t；play 播完（t=1）自动停播。
   * 返回是否仍在播放（调用方据此决定是否再排下一帧）。
   */
  @Synchronized
  fun advance(now: Long = nowMs()): Boolean {
    if (!playing) return false
    val elapsed = now - playStartMs
    // Example: starting from 0.2 with 1000 ms, elapsed 400 gives 0.6; elapsed 800 reaches 1.0, and
    // the clock stops. A non-positive elapsed time holds at the start value.
    val raw =
      if (elapsed <= 0L) {
        playFromT
      } else {
        playFromT + (elapsed.toFloat() / playDurationMs)
      }
    if (raw >= 1f) {
      t = 1f
      playing = false
      notifyChanged()
      return false
    }
    if (raw != t) {
      t = raw
      notifyChanged()
    }
    return true
  }

  @Synchronized
  fun reset() {
    edge = null
    source = ClockSource.MANUAL
    t = 0f
    playing = false
    notifyChanged()
  }

  private fun notifyChanged() {
    // Listeners run while the caller still holds the clock lock, so they see fields that match the
    // snapshot they are given.
    val rev = ++revision
    val e = edge
    val s = source
    val progress = t
    val p = playing
    for (l in listeners) l.onClock(e, s, progress, p, rev)
  }

  private fun clamp01(v: Float): Float {
    // NaN would pass through coerceIn unchanged, so it is mapped to 0 first.
    if (v.isNaN()) return 0f
    return v.coerceIn(0f, 1f)
  }
}
