/*
 * Keeps the libxposed service that the framework hands to the settings app in a process-wide
 * static, so settings screens can open the shared remote preference group through it. The listener
 * registered in onCreate sets the field on bind and clears it when that service dies.
 */
package com.alvidex.liquidglass

import android.app.Application
import com.alvidex.liquidglass.log.Lg
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper

/**
 * 设置 App 的 Application：框架把 libxposed 服务交给本应用后存进 [serviceRef]，
 * 设置页经 Prefs.remote(serviceRef) 写入被 hook 进程读取的同一分组。
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        XposedServiceHelper.registerListener(object : XposedServiceHelper.OnServiceListener {
            override fun onServiceBind(service: XposedService) {
                serviceRef = service
                Lg.i(TAG, "service bound")
            }

            override fun onServiceDied(service: XposedService) {
                // The field is cleared only when the dying service is the one stored, so a newer
                // binding that replaced it is kept.
                if (serviceRef === service) serviceRef = null
                Lg.w(TAG, "service died")
            }
        })
    }

    companion object {
        private const val TAG = "App"

        /** 框架交来的服务；未绑定（模块未激活）时为 null。 */
        @Volatile
        var serviceRef: XposedService? = null
    }
}
