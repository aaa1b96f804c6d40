/*
 * Lists the six directed edges among the AOD, LOCK and HOME scenes.
 */
package com.alvidex.liquidglass.engine

/**
 * 系统转场的有向边：每条边编码从源场景到目标场景的方向。
 */
enum class TransitionEdge {
  AOD_TO_LOCK,
  LOCK_TO_AOD,
  LOCK_TO_HOME,
  HOME_TO_LOCK,
  AOD_TO_HOME,
  HOME_TO_AOD,
}
