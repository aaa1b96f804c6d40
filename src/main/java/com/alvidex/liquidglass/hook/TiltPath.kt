package com.alvidex.liquidglass.hook

/**
 * 通知中心翻转（tilt）的实现路径。
 */
enum class TiltPath { LEGACY_16, NATIVE_ZUYQA }
