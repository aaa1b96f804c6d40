package com.alvidex.liquidglass.engine

/**
 * 方向化 Slide：箭头朝向 = payload 移动方向。
 * - LEFT：payload 从右向左入场
 * - RIGHT：payload 从左向右入场
 * - UP：payload 从下向上入场
 * - DOWN：payload 从上向下入场
 * - NONE：非 slide
 */
enum class SlideDirection { NONE, LEFT, RIGHT, UP, DOWN }
