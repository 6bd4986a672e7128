/*
 * Robolectric tests drive eventBus and check the outcome in Saver, in logged Firebase and Adjust
 * messages, and in the queries that reach a loopback HTTP server. TestApp.onCreate clears the
 * query list and then waits for the first-open request, so every recorded list starts with that
 * request.
 */
package com.ixtatro

import android.Manifest
import android.app.Activity
import android.os.Looper.getMainLooper
import androidx.startup.InitializationProvider
import com.adjust.sdk.*
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

// What the loopback conversion server got; it answers with reply.
val requests = LinkedBlockingQueue<String>().also { requests ->
    HttpServer.create(InetSocketAddress("127.0.0.1", 18473), 0).apply {
        createContext("/") {
            // rawQuery keeps the percent-encoding, so the tests compare against encoded strings.
            requests.add(it.requestURI.rawQuery)
            // A length of 0 makes the server send the body chunked.
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { body -> body.write(reply.toByteArray()) }
        }
        start()
    }
}
/**
 * Volatile because the server thread reads it while the tests set it.
 */
@Volatile var reply = "{}"

fun log(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

/**
 * Polls up to 100 times with 100 ms sleeps, returning true once the condition holds, or false
 * after about 10 seconds.
 */
fun await(condition: () -> Boolean) = (1..100).any { condition() || run { Thread.sleep(100); false } }

// Android's part, and Adjust logging all it builds for a closed port.
class TestApp : App() {

    override fun onCreate() {
        requests.clear()
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Verbose and locked, so the SDK keeps logging the packages the tests parse.
        AdjustFactory.getLogger().apply { setLogLevel(LogLevel.VERBOSE, false); lockLogLevel() }
        AdjustFactory.setBaseUrl("https://127.0.0.1:9")
        super.onCreate()
        // Waiting here keeps the first-open request from landing inside a test's own checks.
        await { saver.googleConversionFirstOpenEventSent }
    }
}

// A JVM of its own, for Adjust's first session and ProcessLifecycleOwner.
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startTagsAdjustAndForegroundReachesIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // The expected callback parameter carries the stored A/B group as a string.
        val group = "{\"abtesting\":\"${saver.getInt("AB_GROUP_ID")}\"}"
        assertTrue(await { log("Adjust").any { "apptoken0001" in it && group in it } })
        activity.pause()
        // Advancing the clock by a second lets lifecycle work that is delayed after the pause run.
        Shadows.shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(await { "Subsession end" in log("Adjust") })
    }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val firstOpen = "dev_token=T&link_id=L&app_event_type=first_open"

    // The callback parameters of Adjust's packages for eventToken, once there are count.
    private fun adjustEvents(eventToken: String, count: Int = 1): List<JSONObject> {
        val events = { log("Adjust").filter { "event_token      $eventToken\n" in it } }
        await { events().size >= count }
        // Each matching message holds a callback_params line whose JSON is parsed. If fewer than
        // count match after the wait, those are returned as they are.
        return events().map { JSONObject(it.substringAfter("callback_params  ").substringBefore('\n')) }
    }

    @Test
    fun userIdAndDeepLinkAreHandedOn() {
        eventBus.onUserIdAvailable("adid")
        assertEquals(listOf("userId adid"), log("FirebaseAnalytics"))
        eventBus.onDeferredAppLinkDataFetched("promo")
        assertEquals("promo", adjustEvents("fbdeep")[0].getString("fb_deeplink"))
    }

    @Test
    fun firstOpenGoesOutOnceAndToAdjustOnlyWhenAttributed() {
        // The start sent one, and its reply named no ad event.
        eventBus.onGoogleConversionInited()
        reply = "{\"ad_events\":[{}]}"
        // Resetting the flag lets the next init send first_open again, now with a reply that names
        // one ad event.
        saver.googleConversionFirstOpenEventSent = false
        eventBus.onGoogleConversionInited()
        assertEquals(reply, adjustEvents("gconve").single().getString("google_conversion"))
        assertTrue(saver.googleConversionFirstOpenEventSent)
        assertEquals(listOf(firstOpen, firstOpen), requests.toList())
    }

    @Test
    fun interstitialCountsOnlyFromAStoredCount() {
        val count = "TAICHI_TROAS_INTERSTITIAL_AD_COUNT"
        // With no stored count, this logs and sends nothing, as the later checks show.
        eventBus.onInterstitialAdStarted()
        saver.setInt(count, 2)
        eventBus.onInterstitialAdStarted()
        assertEquals(3, saver.getInt(count))
        assertEquals(listOf("interstitialad_started Bundle[{count=3}]"), log("FirebaseAnalytics"))
        val custom = "custom&app_event_name=interstitialad_started&app_event_data=%7B%22count%22%3A+3%7D"
        // The custom request is expected right after the first_open sent at start.
        assertTrue(await { requests.toList() == listOf(firstOpen, firstOpen.replace("first_open", custom)) })
    }

    @Test
    fun adImpressionLeavesOutAnEmptyAdSource() {
        eventBus.onAdImpression("admob", "main", "banner", "")
        eventBus.onAdImpression("admob", "main", "banner", "src")
        val (withoutSource, withSource) = adjustEvents("adimpr", 2)
        // An empty source leaves the key out entirely rather than storing an empty string.
        assertFalse(withoutSource.has("adsourceId"))
        assertEquals("src", withSource.getString("adsourceId"))
    }

    @Test
    fun revenueCarriesTroasOverUntilItReachesTheThreshold() {
        eventBus.onAdImpressionRevenue("admob", "main", "banner", "exact", "USD", 0.002f)
        assertEquals(0.002f, saver.getFloat("TaichiTroasCache"))
        eventBus.onAdImpressionRevenue("admob", "main", "banner", "exact", "USD", 0.0015f)
        // 0.002 alone stays cached, while 0.002 plus 0.0015 clears the cache and gives the single
        // troas_revenue event.
        assertEquals(0f, saver.getFloat("TaichiTroasCache"))
        assertEquals("0.0015", adjustEvents("adreve", 2)[1].getString("revenue"))
        val firebase = listOf("ad_impression", "ad_impression", "troas_revenue")
        assertEquals(firebase, log("FirebaseAnalytics").map { it.substringBefore(" Bundle") })
    }
}
