/*
 * Answers three network questions for the status bar process: whether the active network uses
 * Wi-Fi, whether mobile data is switched on, and which subscription is the default for data. Each
 * answer sits behind its own uptime-stamped cache, and a call within the two-second window returns
 * the cached value without touching system services. Each query stamps its timestamp before it
 * runs, so a slow or failing query still blocks further queries until the window ends. dataEnabled
 * gets its subscription id through defaultDataSubId, so it shares that cache.
 */
package com.alvidex.liquidglass.hook.statusbar

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.alvidex.liquidglass.log.Lg

/**
 * 状态栏进程内的网络开关查询。每项结果用 [TTL_MS] 缓存，窗口内重复调用直接返回缓存值。
 * WiFi 查询失败按未连接处理；数据开关查询失败按开启处理；subId 查询失败返回 -1。
 */
object StatusBarState {

    private const val TAG = "LgStatusBar"

    /** 缓存有效期。 */
    private const val TTL_MS = 2000L

    @Volatile private var wifiCache = false
    /**
     * Zero marks the cache as never filled, so the first call always queries whatever the elapsed
     * time.
     */
    @Volatile private var wifiAt = 0L

    @Volatile private var dataCache = true
    @Volatile private var dataAt = 0L

    @Volatile private var subIdCache = -1
    @Volatile private var subIdAt = 0L

    /** WiFi 是否已连接。无进程 Context 时沿用缓存值；查询失败按未连接处理。 */
    fun wifiConnected(): Boolean {
        val now = SystemClock.uptimeMillis()
        if (wifiAt != 0L && now - wifiAt < TTL_MS) return wifiCache
        wifiAt = now
        wifiCache = runCatching {
            val ctx = Lg.processContext() ?: return@runCatching wifiCache
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
            // Only the active network's transports count, so Wi-Fi that is associated while
            // cellular is the active network reports false. When there is no active network, caps
            // is null and the result is false.
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }.getOrElse {
            Lg.i(TAG, "sb-state wifi 查询失败 ${it.javaClass.simpleName}，按未连接处理")
            false
        }
        return wifiCache
    }

    /**
     * 蜂窝数据开关是否开启，按默认数据 SUB 读 `isDataEnabled()`。无 Context / 无 TelephonyManager 时
     * 沿用缓存值；读失败降级为 true。
     */
    fun dataEnabled(): Boolean {
        val now = SystemClock.uptimeMillis()
        if (dataAt != 0L && now - dataAt < TTL_MS) return dataCache
        dataAt = now
        dataCache = runCatching {
            val ctx = Lg.processContext() ?: return@runCatching dataCache
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return@runCatching dataCache
            val subId = defaultDataSubId()
            // A negative id, such as the -1 from a failed lookup, falls back to the manager that
            // is not bound to a subscription.
            val mgr = if (subId >= 0) tm.createForSubscriptionId(subId) else tm
            mgr.isDataEnabled
        }.getOrElse {
            Lg.i(TAG, "sb-state data 查询失败 ${it.javaClass.simpleName}，按开启处理")
            true
        }
        return dataCache
    }

    /** 默认数据 SUB id（被 [dataEnabled] 复用），[TTL_MS] 缓存，失败 -1。 */
    fun defaultDataSubId(): Int {
        val now = SystemClock.uptimeMillis()
        if (subIdAt != 0L && now - subIdAt < TTL_MS) return subIdCache
        subIdAt = now
        subIdCache = runCatching { SubscriptionManager.getDefaultDataSubscriptionId() }
            .getOrElse {
                Lg.i(TAG, "sb-state subId 查询失败 ${it.javaClass.simpleName}")
                -1
            }
        return subIdCache
    }
}
