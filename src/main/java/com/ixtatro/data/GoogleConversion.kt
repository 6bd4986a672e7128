/*
 * Sends conversion events as POSTs to a URL read from resources, each on its own IO coroutine. A
 * first-open reply is parsed and reported through the dispatcher given to init, while custom
 * events ignore their reply. init must run first, since url and evtDispatcher are lateinit.
 */
package com.ixtatro.data

import android.content.Context
import android.util.Log
import com.ixtatro.IEventDispatcher
import com.ixtatro.R
import kotlinx.coroutines.*
import org.json.JSONObject
import java.net.*

class GoogleConversion {

    private val TAG = "GoogleConversion"

    private lateinit var url: String
    private lateinit var evtDispatcher: IEventDispatcher

    fun init(context: Context, eventDispatcher: IEventDispatcher) {
        url = context.getString(R.string.GOOGLE_CONVERSION_URL)
        evtDispatcher = eventDispatcher
        // Raised only after url is set, so a send started from this callback does not throw.
        evtDispatcher.onGoogleConversionInited()
    }

    fun sendFirstOpenEvent() {
        send("first_open") { response ->
            val attributed = (JSONObject(response).optJSONArray("ad_events")?.length() ?: 0) > 0
            evtDispatcher.onGoogleConversionFirstOpenEventSent(attributed, response)
        }
    }

    fun sendCustomEvent(eventName: String, eventData: String) {
        // Both values are URL-encoded because they are appended to the query string.
        send("custom&app_event_name=${URLEncoder.encode(eventName, "UTF-8")}&app_event_data=${URLEncoder.encode(eventData, "UTF-8")}") {}
    }

    private fun send(eventType: String, onResponse: (String) -> Unit) {
        CoroutineScope(Job() + Dispatchers.IO).launch {
            try {
                val connection = URL("$url&app_event_type=$eventType").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                onResponse(connection.inputStream.reader().use { it.readText() })
            } catch (e: Exception) {
                // Any failure, including a reply that is not valid JSON, is only logged, and no
                // callback runs then.
                Log.e(TAG, "$eventType not sent", e)
            }
        }
    }

}
