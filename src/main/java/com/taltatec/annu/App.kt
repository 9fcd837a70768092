/*
 * An Application subclass that keeps itself in a static field when created, then activates
 * AppMetrica with a key from string resources and turns on automatic activity tracking.
 */
package com.taltatec.annu

import android.app.Application

import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : Application() {

    companion object {
        var context: App? = null
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        val config = YandexMetricaConfig.newConfigBuilder(getString(R.string.key_appmetrica)).build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
    }

}
