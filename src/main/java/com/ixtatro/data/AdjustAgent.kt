/*
 * Wraps the Adjust SDK: init reads the app token and event tokens from string resources, starts
 * the SDK, ties its sessions to the process lifecycle and polls for the Adjust adid to hand to the
 * dispatcher. Each log method builds one Adjust event from a stored token plus key-value callback
 * parameters, so init must run before any of them.
 */
package com.ixtatro.data

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.ixtatro.IEventDispatcher
import com.ixtatro.R
import com.ixtatro.abGroupId
import com.ixtatro.toolkit.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AdjustAgent {

    private val TAG = "AdjustAgent"

    private var appToken: String? = null
    private var evtAdImpression: String? = null
    private var evtAdRevenue: String? = null
    private var evtGoogleConversion: String? = null
    private var evtFBDeeplink: String? = null
    private var evtIronsrcs2s: String? = null
    private var evtLevel: String? = null
    private var evtUnitys2s: String? = null
    /**
     * Assigned in init before the polling coroutine starts, so the coroutine can read it.
     */
    private lateinit var evtDispatcher: IEventDispatcher

    fun init(context: Context, eventDispatcher: IEventDispatcher) {
        appToken = context.getString(R.string.ADJUST_APP_TOKEN)

        evtAdImpression = context.getString(R.string.ADJUST_EVT_AD_IMPRESSION)
        evtAdRevenue = context.getString(R.string.ADJUST_EVT_AD_REVENUE)

        evtGoogleConversion = context.getString(R.string.ADJUST_EVT_GOOGLE_CONVERSION)
        evtFBDeeplink = context.getString(R.string.ADJUST_EVT_FB_DEEPLINK)

        evtIronsrcs2s = context.getString(R.string.ADJUST_EVT_IRONSRCS2S)

        evtLevel = context.getString(R.string.ADJUST_EVT_LEVEL)

        evtUnitys2s = context.getString(R.string.ADJUST_EVT_UNITYS2S)

        evtDispatcher = eventDispatcher

        val config: AdjustConfig = AdjustConfig(context, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION, true)
        config.setLogLevel(LogLevel.ERROR)
        config.setUrlStrategy(AdjustConfig.URL_STRATEGY_CHINA)

        Adjust.onCreate(config)
        // Every session carries the A/B group as the abtesting callback parameter.
        Adjust.addSessionCallbackParameter("abtesting", abGroupId.toString())

        Utils.addIdleMainHandler {
            // Forwarding process-wide ON_RESUME and ON_PAUSE to Adjust tracks sessions for the
            // whole app rather than per activity.
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                private fun onResume() {
                    Adjust.onResume()
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                private fun onPause() {
                    Adjust.onPause()
                }
            })

        }

        //延迟获取 Adjust adid
        CoroutineScope(Job() + Dispatchers.Default).launch {
            // Polls once a second on a background dispatcher and stops at the first non-empty
            // adid; if none appears after 20 tries the dispatcher is never told.
            repeat(20) { //20秒超时
                val uid = Adjust.getAdid()
                if (!Utils.isNullOrEmpty(uid)) {
                    evtDispatcher.onUserIdAvailable(uid)
                    return@launch
                }
                delay(1000)
            }
        }

    }

    fun logAdImpression( network: String, placement: String, adformat: String, adsourceId: String?) {
        // The adsourceId pair is added only when it has a value, so null and empty look the same
        // to Adjust.
        if(adsourceId.isNullOrEmpty()){
            logEvent(evtAdImpression,"network", network,"placement", placement,"adformat",adformat)
        } else {
            logEvent(evtAdImpression,"network", network,"placement", placement,"adformat",adformat,"adsourceId",adsourceId)
        }
    }

    fun logAdImpressionRevenue( network: String, placement: String, adformat: String, precisionType: String, currencyCode:String, revenue:Float) {
        // Revenue goes out as the Float's string form, like every other callback value.
        logEvent(evtAdRevenue,"network", network,"placement", placement,"adformat",adformat,"precisionType",precisionType,"currencyCode",currencyCode,"revenue",revenue.toString())
    }

    fun logGoogleConversion(conversionData:String){
        logEvent(evtGoogleConversion,"google_conversion", conversionData)
    }

    fun logFBDeeplink(deeplinkData:String){
        logEvent(evtFBDeeplink,"fb_deeplink", deeplinkData)
    }

    /**
     * kvArgs must alternate key and value; each pair becomes one callback parameter, so
     * ("network", "x", "placement", "y") gives two parameters.
     */
    fun logEvent(eventToken: String?, vararg kvArgs: String?) {
        val adjustEvent = AdjustEvent(eventToken)
        var i = 0
        while (i < kvArgs.size) {
            adjustEvent.addCallbackParameter(kvArgs[i], kvArgs[i + 1])
            i += 2
        }
        Adjust.trackEvent(adjustEvent)
    }

}
