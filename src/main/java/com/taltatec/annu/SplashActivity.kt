/*
 * Decides which screen the launcher opens and reports where the install came from. On create, the
 * advertising id is fetched off the main thread and posted into idfa, and observing it starts a
 * source check whose result goes to the metrics library as profile attributes. Separately, a link
 * saved in private preferences is used if present. Otherwise a deferred app link is fetched,
 * passed from its callback into a coroutine through channelFacebook, and used to open the web
 * screen. Only the first openWeb call starts a screen.
 */
package com.taltatec.annu

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import com.facebook.applinks.AppLinkData
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.sdk.checkertraffick.AppPipe
import com.sdk.checkertraffick.network.model.SourceResponse
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.metrica.profile.Attribute
import com.yandex.metrica.profile.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    /**
     * Set by the first openWeb call. Later calls from either path are ignored, so the saved-link
     * path and the deep-link path cannot both start an activity.
     */
    var webOpened = false
    /**
     * Rendezvous channel. checkFBDeeplink suspends in receive until the fetch callback sends one
     * value, either the id or null.
     */
    val channelFacebook = Channel<String?>()

    /**
     * Posted on the main thread once the id arrives. Each new value starts another source check
     * through the observer.
     */
    val idfa = MutableLiveData<String>()

    /**
     * Cold flow. Each collect runs checkFBDeeplink again and emits a single value, so collect
     * finishes after one item.
     */
    fun deeplinkURL(): Flow<String?> =
        flow {
            val link = checkFBDeeplink()
            if(link != null) {
                Log.i("TEST", "checkFBDeeplink()") // Deeplink existed
                emit(link)
            } else {
                Log.i("TEST", "checkFBDeeplink() :: NULL")
                emit(null)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        GlobalScope.launch(Dispatchers.IO) {
            // Without the store services there is no id, and so no source check.
            val info = try { AdvertisingIdClient.getAdvertisingIdInfo(applicationContext) } catch (e: Exception) { return@launch }
            val id = info.id // Google Ad ID
            // LiveData.value may only be set on the main thread, hence the switch from IO.
            launch(Dispatchers.Main) {
                idfa.value = id
            }
        }
        // AppsChecker Ads
        idfa.observe(this) {
            Log.i("TEST", "idfa.observe = "+it)
            // Nested inside the idfa observer. Both are bound to this activity's lifecycle, so
            // both stop when it is destroyed.
            AppPipe().checkSource(this, it).observe(this) {
                sendYAMetric(it)
            }
        }
        // A non-blank id stored by an earlier fetch skips the deep-link fetch entirely on later
        // launches.
        val savedLink = checkSharedPref()
        if (savedLink != null) {
            openWeb("deeplink", savedLink)
        } else {
            // Facebook Deeplink
            GlobalScope.launch(Dispatchers.Main) {
                deeplinkURL().collect {
                    if (it != null) {
                        Log.i("TEST", "Пришел диплинк!!!")
                        Log.i("TEST", it)
                        openWeb("deeplink", it)
                    } else {
                        Log.i("TEST", "Диплинка не было")
                        // With no deep link, the web screen still opens, under the "gdprs" extra
                        // with an empty url.
                        openWeb("gdprs", "")
                    }
                }
            }
        }
    }

    /**
     * Проверка внутреннего хранилища на наличие сохраненной ссылки
     * */
    private fun checkSharedPref(): String? {
        Log.i("TEST", "read SP")
        var linkDeeplink: String?
        getSharedPreferences("local_update", Context.MODE_PRIVATE).apply {
            // A missing key yields "". Like a blank value, it is turned into null below.
            linkDeeplink = getString("id", "")
            return if (linkDeeplink?.isNotBlank() == true) linkDeeplink else
                null
        }
    }

    /**
     * Проверка Facebook диплинка
     * */
    private suspend fun checkFBDeeplink(): String? {
        Log.i("TEST", "read Facebook")
        AppLinkData.fetchDeferredAppLinkData(this) { appLinkData ->
            Log.i("TEST", "fetchDeferredAppLinkData = "+appLinkData)
            if(appLinkData != null) {
                appLinkData.argumentBundle?.let { bundle ->
                    val url = bundle.get("target_url")
                    val rawId = Uri.parse(url.toString()).getQueryParameter("id")
                    if (rawId != null) {
                        val id = rawId.replace("%3F", "?").replace("%3D", "=")

                        GlobalScope.launch(Dispatchers.Main) {
                            Log.i("TEST", "channelFacebook.send($id)")
                            channelFacebook.send(id)

                            // Сохранение полученного идентификатора(ссылка), если все будет ок
                            getSharedPreferences("local_update", Context.MODE_PRIVATE).edit {
                                putString("id", id)
                            }
                        }
                        // Returns from the callback lambda only, which skips the null send below.
                        return@fetchDeferredAppLinkData
                    }
                }
            }
            // Every case without an id reaches this, so receive gets exactly one value per
            // callback.
            GlobalScope.launch(Dispatchers.Main) {
                Log.i("TEST", "channelFacebook.send(0)")
                channelFacebook.send(null)
            }
        }

        Log.i("TEST", "channelFacebook.send(return)")
        // The flow collector on Main resumes with whatever the callback sends.
        return channelFacebook.receive()
    }

    private fun openGame() {
        GlobalScope.launch(Dispatchers.Main) {
            val webIntent = Intent(this@SplashActivity, MainActivity::class.java)
            Log.i("TEST", "start game activity")
            startActivity(webIntent)
            finish()
        }
    }

    /**
     * extraTag becomes the Intent extra key and url its value, so WebViewActivity tells a deep
     * link from the default path by key.
     */
    fun openWeb(extraTag:String, url: String) {
        if(!webOpened) {
                    webOpened = true
                    Log.i("TEST", "start openWeb from " + extraTag)
                    GlobalScope.launch(Dispatchers.Main) {
                        val webIntent = Intent(this@SplashActivity, WebViewActivity::class.java)
                        webIntent.putExtra(extraTag, url)
                        Log.i("TEST", "start web activity from $extraTag")
                        startActivity(webIntent)
                        finish()
                    }
                }
    }

    /**
     * Activates the metrics library with the key from resources on every call. It then sets
     * utm_source unconditionally, and utm_medium and utm_term only when they are non-null.
     */
    fun sendYAMetric(source: SourceResponse) {
        val configBuilder =
            YandexMetricaConfig.newConfigBuilder(this.getString(R.string.key_appmetrica))
        YandexMetrica.activate(this, configBuilder.build())

        val attributes = UserProfile.newBuilder()

        attributes.apply(Attribute.customString("utm_source").withValue(source.utm_source))
        if (source.utm_medium != null) {
            attributes.apply(Attribute.customString("utm_medium").withValue(source.utm_medium.toString()))
        }
        if (source.utm_term != null) {
            attributes.apply(Attribute.customString("utm_term").withValue(source.utm_term.toString()))
        }

        YandexMetrica.reportUserProfile(attributes.build())
    }
}
