/*
 * Forwards app events to adjustAgent, firebaseAgent and googleConversion, and keeps state across
 * calls in saver: the first-open flag, the interstitial count and a running revenue sum.
 */
package com.ixtatro

class EventBus : IEventDispatcher {

    private val TAG = "EventBus"

    override fun onUserIdAvailable(uid: String) {
        firebaseAgent.setUserId(uid)
    }

    fun onDeferredAppLinkDataFetched(targetUri: String) {
        adjustAgent.logFBDeeplink(targetUri)
    }

    override fun onGoogleConversionInited() {
        // The flag is set only when the send callback arrives, so each init resends until then.
        if (!saver.googleConversionFirstOpenEventSent) {
            googleConversion.sendFirstOpenEvent()
        }
    }

    override fun onGoogleConversionFirstOpenEventSent(attributed: Boolean, response: String) {
        saver.googleConversionFirstOpenEventSent = true

        if (attributed) {
            adjustAgent.logGoogleConversion(response)
        }
    }

    fun onInterstitialAdStarted() {
        // With no stored count the method returns and logs nothing; both events carry the
        // incremented value.
        val interstitialAdCount = saver.getInt("TAICHI_TROAS_INTERSTITIAL_AD_COUNT") ?: return
        saver.setInt("TAICHI_TROAS_INTERSTITIAL_AD_COUNT", interstitialAdCount + 1)

        googleConversion.sendCustomEvent("interstitialad_started", "{\"count\": ${interstitialAdCount + 1}}")

        firebaseAgent.logEvent("interstitialad_started", "count", interstitialAdCount + 1)
    }


    fun onAdImpression(network: String, placement: String, adformat: String, adsourceId: String?) {
        adjustAgent.logAdImpression(network, placement, adformat, adsourceId)
    }

    fun onAdImpressionRevenue(network: String, placement: String, adformat: String, precisionType: String, currencyCode: String, revenue: Float) {
        adjustAgent.logAdImpressionRevenue(network, placement, adformat, precisionType, currencyCode, revenue)
        firebaseAgent.logAdImpression(network, placement, adformat, currencyCode, revenue)

        // Accumulate revenue and upload once it reaches the threshold
        var troasCache = saver.getFloat("TaichiTroasCache") ?: 0f
        troasCache += revenue
        // Example: revenues 0.002 then 0.0015 sum to 0.0035, which is uploaded as one value before
        // the cache resets to 0; smaller sums are only saved.
        if (troasCache >= 0.003) {
            firebaseAgent.logAdImpressionRevenue(troasCache)
            troasCache = 0f
        }
        saver.setFloat("TaichiTroasCache", troasCache)
    }

}
