/*
 * Computes how the wallpaper, lock, AOD and home layers and the dim amount look, either at rest in
 * one scene or part-way along a transition edge. Each sampling call first resets a caller-owned
 * Layers object and then writes only the fields that scene or edge drives, so one object can be
 * reused every frame without allocation. The per-edge durations, dim levels and wallpaper scales
 * below are the endpoints that sample() interpolates between. Easing curves shape progress unless
 * direct sampling is requested, in which case every curve collapses to linear progress.
 */
package com.alvidex.liquidglass.engine

/**
 * 系统转场的背景场景运动曲线。
 *
 * 这里只描述背景场景如何运动，不创建窗口，也不等待系统事件。
 */
object SystemSceneMotion {
  const val HOME_TO_LOCK_MS = 600L
  const val LOCK_TO_AOD_MS = 500L
  const val LOCK_TO_HOME_MS = 800L
  const val AOD_TO_LOCK_MS = 600L
  const val AOD_TO_HOME_MS = 700L
  const val HOME_TO_AOD_MS = 500L

  const val LOCK_EXIT_MS = 250f
  const val AOD_CLOCK_IN_MS = 1_000f
  const val DIM_LOCK = 0.30f
  const val DIM_HOME = 0.10f
  const val DIM_AOD = 0.62f
  const val WALLPAPER_SCALE_LOCK = 1.10f
  const val WALLPAPER_SCALE_HOME = 1.00f
  const val WALLPAPER_SCALE_AOD = 1.00f

  /** 遮罩曲线，用于各层的透明度过渡。 */
  val MASK: CubicBezierEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

  /** AOD 时钟进入曲线，用于 AOD 时钟的缩放。 */
  val AOD_CLOCK: CubicBezierEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

  /** 壁纸层平滑曲线。 */
  val WALLPAPER: Easing = Easing.ACCELERATE_DECELERATE

  /**
   * The spring easings differ only in their last argument, which matches the duration of the edge
   * that uses them.
   */
  private val alphaSpring600 = SpringEasing(61.69f, 1f, 600f)
  private val alphaSpring800 = SpringEasing(61.69f, 1f, 800f)
  private val alphaSpring500 = SpringEasing(61.69f, 1f, 500f)
  private val alphaSpring700 = SpringEasing(61.69f, 1f, 700f)
  private val wallpaperSpring600 = SpringEasing(100f, 1f, 600f)
  private val wallpaperSpring800 = SpringEasing(100f, 1f, 800f)
  private val wallpaperSpring500 = SpringEasing(100f, 1f, 500f)

  /**
   * Mutable output slot that callers own and pass to the sampling methods; nothing here keeps a
   * reference to it.
   */
  class Layers {
    var wallpaperScale: Float = 1f
    var lockAlpha: Float = 0f
    var lockScale: Float = 1f
    var aodAlpha: Float = 1f
    var aodClockScale: Float = 1f
    var homeAlpha: Float = 0f
    var homeScale: Float = 1f
    var dim: Float = DIM_AOD

    // Restores a neutral base before each sample. Note that aodAlpha becomes 0 here although the
    // field starts at 1, so any edge or state that should show AOD must set it explicitly.
    fun reset() {
      wallpaperScale = 1f
      lockAlpha = 0f
      lockScale = 1f
      aodAlpha = 0f
      aodClockScale = 1f
      homeAlpha = 0f
      homeScale = 1f
      dim = DIM_AOD
    }
  }

  /**
   * 给静态场景提供稳态视觉层。
   */
  fun sampleStatic(
    state: SceneState,
    out: Layers,
  ) {
    // After the reset, each branch only overrides what differs from the base, so HOME keeps
    // wallpaperScale 1 and lockAlpha 0.
    out.reset()
    when (state) {
      SceneState.AOD -> {
        out.aodAlpha = 1f
        out.dim = DIM_AOD
      }
      SceneState.LOCK -> {
        out.aodAlpha = 0f
        out.lockAlpha = 1f
        out.wallpaperScale = WALLPAPER_SCALE_LOCK
        out.dim = DIM_LOCK
      }
      SceneState.HOME -> {
        out.aodAlpha = 0f
        out.homeAlpha = 1f
        out.dim = DIM_HOME
      }
    }
  }

  fun durationOf(edge: TransitionEdge): Long =
    when (edge) {
      TransitionEdge.AOD_TO_LOCK -> AOD_TO_LOCK_MS
      TransitionEdge.LOCK_TO_AOD -> LOCK_TO_AOD_MS
      TransitionEdge.LOCK_TO_HOME -> LOCK_TO_HOME_MS
      TransitionEdge.HOME_TO_LOCK -> HOME_TO_LOCK_MS
      TransitionEdge.AOD_TO_HOME -> AOD_TO_HOME_MS
      TransitionEdge.HOME_TO_AOD -> HOME_TO_AOD_MS
    }

  /**
   * 返回时钟使用的曲线：Home↔Lock 用壁纸曲线，其余用遮罩曲线。
   */
  fun clockCurve(edge: TransitionEdge): Easing =
    when (edge) {
      // Every other edge involves AOD and shares the mask curve.
      TransitionEdge.LOCK_TO_HOME, TransitionEdge.HOME_TO_LOCK -> WALLPAPER
      else -> MASK
    }

  /**
   * 按统一进度 [u] 从 SceneTimeline 解析当前 edge 与局部进度，并直接（线性）采样。
   */
  fun sampleTimeline(
    u: Float,
    out: Layers,
  ) {
    // Clamping keeps the timeline lookup inside its range; for example, -0.2 samples as 0 and 1.3
    // samples as 1.
    val unified = u.coerceIn(0f, 1f)
    sample(
      edge = SceneTimeline.edgeAt(unified),
      t = SceneTimeline.localT(unified),
      out = out,
      direct = true,
    )
  }

  fun sample(
    edge: TransitionEdge,
    t: Float,
    out: Layers,
    direct: Boolean = false,
  ) {
    // Reset first so fields an edge does not touch, such as aodClockScale outside the edges into
    // AOD, fall back to neutral values.
    out.reset()
    val p = t.coerceIn(0f, 1f)

    // direct=true 时跳过所有缓动与弹簧，直接使用线性进度。
    fun mask(p: Float) = if (direct) p else MASK.map(p)
    // Spring output is not clamped here; alpha callers clamp it themselves, while wallpaper scale
    // and dim use it as returned.
    fun spring(
      easing: Easing,
      p: Float,
    ) = if (direct) p else easing.map(p)
    fun aodClockEase(p: Float) = if (direct) p else AOD_CLOCK.map(p)

    // 退场段只占总时长中的 exitMs，之后保持 1。
    fun exitProgress(
      p: Float,
      exitMs: Float,
      durationMs: Long,
    ) = ((p / (exitMs / durationMs)).coerceIn(0f, 1f))

    // Plain linear blend. For example, dim from DIM_LOCK 0.30 to DIM_HOME 0.10 at wallpaper
    // progress 0.5 gives 0.20.
    fun lerp(
      a: Float,
      b: Float,
      t: Float,
    ) = a + (b - a) * t

    when (edge) {
      TransitionEdge.LOCK_TO_HOME -> {
        val durationMs = LOCK_TO_HOME_MS
        // The lock exit occupies 250 of 800 ms, a fraction of 0.3125. So p = 0.15625 gives
        // lockExit 0.5, and from p = 0.3125 on lockAlpha stays 0 while the home reveal continues.
        val lockExit = exitProgress(p, LOCK_EXIT_MS, durationMs)
        val homeReveal = spring(alphaSpring800, p).coerceIn(0f, 1f)
        val wallpaper = spring(wallpaperSpring800, p)
        out.lockAlpha = 1f - mask(lockExit)
        // The lock layer grows up to 1.04 as it fades out, while home grows from 0.96 to 1.
        out.lockScale = 1f + 0.04f * mask(lockExit)
        out.homeAlpha = homeReveal
        out.homeScale = 0.96f + 0.04f * homeReveal
        out.wallpaperScale = lerp(WALLPAPER_SCALE_LOCK, WALLPAPER_SCALE_HOME, wallpaper)
        out.dim = lerp(DIM_LOCK, DIM_HOME, wallpaper)
      }
      TransitionEdge.AOD_TO_LOCK -> {
        // AOD alpha and dim follow the mask curve, but lock alpha and wallpaper scale follow the
        // 600 ms springs, so the two layers need not cross-fade in step.
        val maskProgress = mask(p)
        val lockFade = spring(alphaSpring600, p).coerceIn(0f, 1f)
        val wallpaper = spring(wallpaperSpring600, p)
        out.aodAlpha = 1f - maskProgress
        out.lockAlpha = lockFade
        out.lockScale = 0.90f + 0.10f * lockFade
        out.wallpaperScale = lerp(WALLPAPER_SCALE_AOD, WALLPAPER_SCALE_LOCK, wallpaper)
        out.dim = lerp(DIM_AOD, DIM_LOCK, maskProgress)
      }
      TransitionEdge.LOCK_TO_AOD -> {
        val maskProgress = mask(p)
        // Here the exit fraction is 250/500 = 0.5, so the lock layer is gone by the halfway point
        // of this edge.
        val lockExit = mask(exitProgress(p, LOCK_EXIT_MS, LOCK_TO_AOD_MS))
        val wallpaper = spring(wallpaperSpring500, p)
        out.lockAlpha = 1f - lockExit
        out.aodAlpha = maskProgress
        // The AOD clock scales from 0.90 to 1.00 on its own curve, clamped so the scale never
        // leaves that range.
        out.aodClockScale = 0.90f + 0.10f * aodClockEase(p).coerceIn(0f, 1f)
        out.wallpaperScale = lerp(WALLPAPER_SCALE_LOCK, WALLPAPER_SCALE_AOD, wallpaper)
        out.dim = lerp(DIM_LOCK, DIM_AOD, maskProgress)
      }
      TransitionEdge.HOME_TO_LOCK -> {
        // The home layer fades out within 250 of 600 ms (about 0.417 of the edge), reusing the
        // lock exit length.
        val maskProgress = mask(exitProgress(p, LOCK_EXIT_MS, HOME_TO_LOCK_MS))
        val lockFade = spring(alphaSpring600, p).coerceIn(0f, 1f)
        val wallpaper = spring(wallpaperSpring600, p)
        out.homeAlpha = 1f - maskProgress
        out.lockAlpha = lockFade
        out.lockScale = 0.90f + 0.10f * lockFade
        out.wallpaperScale = lerp(WALLPAPER_SCALE_HOME, WALLPAPER_SCALE_LOCK, wallpaper)
        // Dim here follows the wallpaper spring instead of the mask, unlike the edges into AOD.
        out.dim = lerp(DIM_HOME, DIM_LOCK, wallpaper)
      }
      TransitionEdge.AOD_TO_HOME -> {
        val maskProgress = mask(p)
        val homeReveal = spring(alphaSpring700, p).coerceIn(0f, 1f)
        out.aodAlpha = 1f - maskProgress
        out.homeAlpha = homeReveal
        out.homeScale = 0.96f + 0.04f * homeReveal
        // Both ends of this edge use a wallpaper scale of 1.00, so it is held constant instead of
        // interpolated.
        out.wallpaperScale = WALLPAPER_SCALE_HOME
        out.dim = lerp(DIM_AOD, DIM_HOME, maskProgress)
      }
      TransitionEdge.HOME_TO_AOD -> {
        val maskProgress = mask(p)
        out.homeAlpha = 1f - maskProgress
        out.aodAlpha = maskProgress
        out.aodClockScale = 0.90f + 0.10f * aodClockEase(p).coerceIn(0f, 1f)
        out.wallpaperScale = WALLPAPER_SCALE_HOME
        out.dim = lerp(DIM_HOME, DIM_AOD, maskProgress)
      }
    }
  }
}
