/*
 * Wraps a TransitionClock and a TransitionEvaluator so that progress written by a system pump, or
 * played by the clock itself, can be turned into a reused TransitionParams snapshot on demand.
 * Callers feed progress through onSystemProgress or startSelfTimed plus advance, then call
 * evaluateNow each frame. Style capabilities and the scene-sampling switch are passed to the
 * evaluator on every evaluation. Both params and sceneSample are single shared instances, so the
 * next call overwrites their contents.
 */
package com.alvidex.liquidglass.engine

/**
 * 由 TransitionClock 驱动的 evaluator 门面。
 *
 * 只负责从时钟采样并求值为 TransitionParams snapshot，不做 owner 仲裁。
 */
class TransitionBridge(
  private val screen: ScreenMetrics,
  val clock: TransitionClock = TransitionClock(),
  val evaluator: TransitionEvaluator = TransitionEvaluator(),
) {
  val params = TransitionParams()
  val sceneSample = SceneSample()

  /** 分段进度求值器；输出写入复用的 segmentSample。 */
  val segmented = SegmentedProgress()

  /**
   * Preallocated slot returned by onSegmentedProgress, so successive results alias the same
   * object.
   */
  private val segmentSample = SegmentSample()
  private var lastAdvanceAtMs: Long = 0L

  var srcCapabilities: StyleCapabilities = StyleCapabilities()
  var dstCapabilities: StyleCapabilities = StyleCapabilities()

  /** false = evaluateNow 时不写入 sceneSample */
  var sceneSamplingEnabled: Boolean = true

  fun setCapabilities(
    src: StyleCapabilities,
    dst: StyleCapabilities,
  ) {
    srcCapabilities = src
    dstCapabilities = dst
  }

  /** system pump 写入一帧真实进度 */
  fun onSystemProgress(
    edge: TransitionEdge,
    t: Float,
  ) {
    clock.setT(edge, t, ClockSource.SYSTEM_PUMP)
  }

  /** 分段求值，复用预分配的输出槽 */
  fun onSegmentedProgress(
    edge: TransitionEdge,
    t: Float,
  ): SegmentSample = segmented.sample(edge, t, segmentSample)

  /** 自计时路径：由 clock 自行播放 */
  fun startSelfTimed(
    edge: TransitionEdge,
    durationMs: Long,
    nowMs: Long,
  ) {
    // The clock stamps its own start time, so nowMs only seeds lastAdvanceAtMs and does not set
    // the play origin.
    clock.play(edge, durationMs, 0f, ClockSource.INTERNAL_TIMELINE)
    lastAdvanceAtMs = nowMs
  }

  fun advance(nowMs: Long): Boolean {
    lastAdvanceAtMs = nowMs
    return clock.advance(nowMs)
  }

  fun lastAdvanceAt(): Long = lastAdvanceAtMs

  /** 求值当前帧，写入并返回复用的 params snapshot */
  fun evaluateNow(): TransitionParams {
    val s = clock.state()
    val edge = s.edge
    if (edge == null) {
      // With no active edge, callers get cleared params instead of stale values, and sceneSample
      // is left untouched.
      params.reset()
      return params
    }
    evaluator.evaluate(
      edge = edge,
      t = s.t,
      screen = screen,
      srcCapabilities = srcCapabilities,
      dstCapabilities = dstCapabilities,
      out = params,
      sceneOut = if (sceneSamplingEnabled) sceneSample else null,
    )
    return params
  }

  /**
   * Capabilities, the sampling flag and lastAdvanceAtMs survive a reset.
   */
  fun reset() {
    clock.reset()
    params.reset()
    sceneSample.reset()
  }
}
