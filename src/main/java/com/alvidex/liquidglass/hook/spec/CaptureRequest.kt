package com.alvidex.liquidglass.hook.spec

/**
 * 抓屏请求(占位)。
 */
class CaptureRequest
