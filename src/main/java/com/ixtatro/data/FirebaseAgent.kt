/*
 * Wraps FirebaseAnalytics to set the user id and to log events with Bundle parameters. init must
 * run before any other call, since analytics is lateinit and reading it earlier throws.
 */
package com.ixtatro.data

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAgent {

    private lateinit var analytics: FirebaseAnalytics

    fun init(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)
    }

    fun setUserId(uid: String) {
        analytics.setUserId(uid)
    }

    fun logEvent(name: String, key: String, value: Int) {
        analytics.logEvent(name, Bundle().apply { putInt(key, value) })
    }

    fun logAdImpression(network: String, placement: String, adformat: String, currencyCode: String, revenue: Float) {
        analytics.logEvent("ad_impression", Bundle().apply {
            putString("ad_source", network)
            putString("ad_unit_name", placement)
            putString("ad_format", adformat)
            putString("currency", currencyCode)
            // Revenue goes in as a double, so 0.002f becomes the nearest double rather than
            // exactly 0.002.
            putDouble("value", revenue.toDouble())
        })
    }

    fun logAdImpressionRevenue(revenue: Float) {
        analytics.logEvent("troas_revenue", Bundle().apply {
            // The currency is fixed to USD here, whatever currency the impression reported.
            putString("currency", "USD")
            putDouble("value", revenue.toDouble())
        })
    }

}
