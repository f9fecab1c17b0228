/*
 * Checks the presenter, bridge, result callback, sound downloader, user parameters, log data and
 * the throttle helpers directly, without opening the player activity. The view is a dynamic proxy
 * over VideoViewContract.View that records each call; it answers isPlaying from a flag the tests
 * set. A real web view placed in a throwaway activity receives the scripts meant for the page.
 * Presenter and bridge share that proxy and that web view, so each test reads its outcome from the
 * recorded calls and the last evaluated script. Work the bridge posts to the main looper must be
 * drained before asserting.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.debounce
import cloud.ixmerio.sdk.extension.throttleFirst
import cloud.ixmerio.sdk.ui.IxmeRioWebView
import cloud.ixmerio.sdk.util.SoundDownloader
import cloud.ixmerio.sdk.util.SoundDownloader.Companion.downloadSounds
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The rules the player screen's jobs rest on, with the screen itself recorded.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val viewCalls = mutableListOf<String>()
    private var viewPlaying = false
    /**
     * A call is recorded as its name followed by its arguments in parentheses, joined by commas,
     * or as just the name when it has no arguments. isPlaying is answered, not recorded, and every
     * other method returns null.
     */
    private val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VideoViewContract.View::class.java)) { _, method, args ->
        if (method.name == "isPlaying") return@newProxyInstance viewPlaying
        viewCalls += method.name + (args?.joinToString(",", "(", ")") ?: "")
        null
    } as VideoViewContract.View
    /**
     * The web view is set as the content of an activity that has been driven through setup before
     * the presenter uses it.
     */
    private val webView = IxmeRioWebView(app).also {
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(it)
    }
    private val presenter = VideoViewPresenter(app, view, webView)
    private val bridge = IxmeRioAppInterface(webView, presenter)
    /**
     * Scripts the presenter or bridge send to the page appear here; each new evaluation replaces
     * the previous one.
     */
    private val lastScript get() = shadowOf(webView).lastEvaluatedJavascript

    /**
     * These settings live in the IxmeRio object and outlast a single test. Each test therefore
     * starts with no handler, no audio focus listener and auto resume after calls turned off.
     */
    @Before
    fun setUp() {
        IxmeRio.handler = null
        IxmeRio.setOnAudioFocusListener(null)
        IxmeRio.setAutoResumeVideoOnCallEnded(false)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun `video ratio parsing and wide video`() {
        // No ratio has been parsed yet, and the video counts as not wide.
        assertFalse(presenter.isWideVideo())
        presenter.parseVideoRatio("16:9")
        assertTrue(presenter.isWideVideo())
        // A square ratio is the only case here judged not wide. The three-part 9:16:1 and the
        // non-numeric 3:x are both still treated as wide.
        presenter.parseVideoRatio("9:16:1")
        assertTrue(presenter.isWideVideo())
        presenter.parseVideoRatio("1:1")
        assertFalse(presenter.isWideVideo())
        presenter.parseVideoRatio("3:x")
        assertTrue(presenter.isWideVideo())
    }

    @Test
    fun `audio loss and gain without an app listener`() {
        // When focus is lost while the view plays, the view is paused. With isReplay false, the
        // page is also told to show the reload button.
        viewPlaying = true
        presenter.handleAudioLoss()
        assertEquals(listOf("pauseVideo"), viewCalls)
        presenter.isReplay = false
        presenter.handleAudioLoss()
        assertEquals("window.__receiveAppEvent('RELOAD_BTN', true);", lastScript)

        viewCalls.clear()
        // Gain records nothing while the view is still playing. With the view stopped, an unset
        // isReplay also does nothing. A replay resumes with playVideo, and a live stream instead
        // tells the page to hide the reload button.
        presenter.handleAudioGain()
        assertEquals(emptyList<String>(), viewCalls)
        viewPlaying = false
        presenter.isReplay = null
        presenter.handleAudioGain()
        presenter.isReplay = true
        presenter.handleAudioGain()
        assertEquals(listOf("playVideo"), viewCalls)
        presenter.isReplay = false
        presenter.handleAudioGain()
        assertEquals("window.__receiveAppEvent('RELOAD_BTN', false);", lastScript)
    }

    @Test
    fun `call end acts only with zen mode off, resuming or pausing by the setting`() {
        presenter.isReplay = true
        // Without a zen_mode setting the lookup fails, and the exception is logged rather than
        // thrown.
        presenter.handleCallEnded()
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("SettingNotFoundException") })

        // With zen mode on, a call end is ignored, even after a second of delayed work has run.
        Settings.Global.putInt(app.contentResolver, "zen_mode", 1)
        presenter.handleCallEnded()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(emptyList<String>(), viewCalls)

        Settings.Global.putInt(app.contentResolver, "zen_mode", 0)
        // Zen mode off and auto resume on: playVideo is recorded at once.
        IxmeRio.setAutoResumeVideoOnCallEnded(true)
        presenter.handleCallEnded()
        assertEquals(listOf("playVideo"), viewCalls)

        // The list is not cleared, so the first playVideo is the earlier one. With auto resume
        // off, nothing happens at once; pauseVideo follows only once the looper has advanced up to
        // a second.
        IxmeRio.setAutoResumeVideoOnCallEnded(false)
        viewPlaying = true
        presenter.handleCallEnded()
        assertEquals(listOf("playVideo"), viewCalls)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("playVideo", "pauseVideo"), viewCalls)
    }

    @Test
    fun `play prepares live, replays from the position, and restarts an ended stream`() {
        // Without a stream URL, play records no view call.
        presenter.play()
        assertEquals(emptyList<String>(), viewCalls)

        presenter.liveStreamUrl = "http://127.0.0.1:9/a.m3u8"
        // With a URL, the player is prepared and then played, and the page is told to hide the
        // reload button.
        presenter.play()
        assertEquals(listOf("preparePlayer(http://127.0.0.1:9/a.m3u8)", "playVideo"), viewCalls)
        assertEquals("window.__receiveAppEvent('RELOAD_BTN', false);", lastScript)

        viewCalls.clear()
        // An ended replay is prepared again, rewound to 0 and played, then sought to the saved
        // position in milliseconds: 2.5 s becomes seekTo(2500), after playVideo.
        presenter.isReplay = true
        presenter.currentPositionSec = 2.5f
        presenter.playerState = IxmeRioExoPlayer.State.STATE_ENDED
        presenter.play()
        assertEquals(listOf("preparePlayer(http://127.0.0.1:9/a.m3u8)", "seekTo(0)", "playVideo", "seekTo(2500)"), viewCalls)
    }

    @Test
    fun `stream URL new, same while playing or idle, and cleared`() {
        // A new URL shows the player before preparing and playing it. The expectations are checked
        // only after the main looper has been drained.
        bridge.SET_LIVE_STREAM_URL("http://127.0.0.1:9/a.m3u8")
        idle()
        assertEquals(listOf("showPlayer", "preparePlayer(http://127.0.0.1:9/a.m3u8)", "playVideo"), viewCalls)

        viewCalls.clear()
        // The same URL while the player is ready skips showPlayer but still prepares and plays
        // again.
        presenter.playerState = IxmeRioExoPlayer.State.STATE_READY
        bridge.SET_LIVE_STREAM_URL("http://127.0.0.1:9/a.m3u8")
        idle()
        assertEquals(listOf("preparePlayer(http://127.0.0.1:9/a.m3u8)", "playVideo"), viewCalls)

        viewCalls.clear()
        // The same URL while the player is idle starts with showPlayer again.
        presenter.playerState = IxmeRioExoPlayer.State.STATE_IDLE
        bridge.SET_LIVE_STREAM_URL("http://127.0.0.1:9/a.m3u8")
        idle()
        assertEquals("showPlayer", viewCalls.first())

        viewCalls.clear()
        // An empty URL and a null URL both clear the stream. Together, the two calls record only
        // one stopVideo and one showReloadButton.
        bridge.SET_LIVE_STREAM_URL("")
        bridge.SET_LIVE_STREAM_URL(null)
        idle()
        assertEquals(listOf("stopVideo", "showReloadButton"), viewCalls)
    }

    @Test
    fun `config with a wide, a tall and no ratio, and a malformed one`() {
        // The shared config is missing its closing brace, so each case can append a ratio or
        // simply close the object.
        val conf = """{"chatInputPlaceholderText":"h","chatInputSendText":"s","chatInputMaxLength":5,"campaignInfo":{},"isReplay":true"""
        bridge.SET_CONF("$conf,\"videoAspectRatio\":\"16:9\"}")
        idle()
        // A wide ratio produces, in this exact order: the progress bar, rotation enabled, the
        // ratio set with true for wide, updated picture-in-picture params, the chat input texts,
        // the safe area margin and a chat list margin of 0.
        assertEquals(
            listOf("showProgressBar", "enableRotation", "setVideoRatio(16:9,true)", "updatePictureInPictureParams", "setChatInputTexts(h,s,5)", "sendSafeAreaMargin", "setChatListMarginBottom(0)"),
            viewCalls
        )
        assertEquals(true, presenter.isReplay)

        viewCalls.clear()
        bridge.SET_CONF("$conf,\"videoAspectRatio\":\"9:16\"}")
        idle()
        // A tall ratio locks portrait and hides the poster before the ratio is set with false.
        assertEquals(listOf("showProgressBar", "lockPortrait", "hidePoster", "setVideoRatio(9:16,false)", "updatePictureInPictureParams"), viewCalls.take(5))

        viewCalls.clear()
        bridge.SET_CONF("$conf}")
        idle()
        // With no ratio, the steps match the tall case minus setVideoRatio.
        assertEquals(listOf("showProgressBar", "lockPortrait", "hidePoster", "updatePictureInPictureParams"), viewCalls.take(4))

        viewCalls.clear()
        presenter.currentPositionSec = 3f
        // A config missing the other keys stops after showProgressBar. The position is still reset
        // to 0, and the JSONException is logged.
        bridge.SET_CONF("""{"chatInputPlaceholderText":"h"}""")
        idle()
        assertEquals(listOf("showProgressBar"), viewCalls)
        assertEquals(0f, presenter.currentPositionSec)
        assertTrue(ShadowLog.getLogs().last().msg.startsWith("org.json.JSONException"))
    }

    @Test
    fun `result payloads leave out absent keys and name the enums`() {
        val callback = WebViewCallback(webView)
        // The null message and null alert type are left out of the payload, and enum values appear
        // by name.
        callback.sendDownloadCouponResult("C1", false, null, IxmeRio.CouponPopupStatus.SHOW, null)
        assertEquals("window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', {\"coupon\":\"C1\",\"success\":false,\"couponStatus\":\"SHOW\"});", lastScript)
        callback.sendCustomActionResult("A1", true, "m", IxmeRio.CouponPopupStatus.KEEP, IxmeRio.CouponPopupResultAlertType.ALERT)
        assertEquals("window.__receiveAppEvent('CUSTOM_ACTION_RESULT', {\"id\":\"A1\",\"success\":true,\"couponStatus\":\"KEEP\",\"message\":\"m\",\"alertType\":\"ALERT\"});", lastScript)
        // A payload that is not JSON, or is null, does not throw and leaves the last script
        // unchanged.
        presenter.sendCommand("X", "not json")
        presenter.sendCommand("X", null)
        assertTrue(lastScript.contains("CUSTOM_ACTION_RESULT"))
    }

    @Test
    fun `sound files are named by the header or the URL, kept in the folder, and old days removed`() {
        // A local server on a free port serves 3 bytes for each path, with an optional
        // Content-Disposition header.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun serve(path: String, disposition: String?) = server.createContext(path) { exchange ->
            disposition?.let { exchange.responseHeaders.add("Content-Disposition", it) }
            exchange.sendResponseHeaders(200, 3)
            exchange.responseBody.use { it.write(byteArrayOf(1, 2, 3)) }
        }
        serve("/a/ding.wav", null)
        serve("/b", "attachment; filename=\"dong.wav\"")
        // A header filename with parent-folder steps must not place a file outside the sound
        // folder.
        serve("/c", "attachment; filename=\"../../escape.wav\"")
        // This path sends one byte and then the handler throws, so the body ends short; no file of
        // that name may remain.
        server.createContext("/cut.wav") { it.sendResponseHeaders(200, 0); it.responseBody.apply { write(1); flush() }; error("cut") }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val root = File(app.cacheDir, "ixmerio/sound")
        // An old dated folder holding a file, which the download is expected to remove.
        File(root, "2001-01-01").mkdirs()
        File(root, "2001-01-01/old.wav").writeText("old")

        val loaded = mutableMapOf<String, String>()
        val sounds = listOf("a/ding.wav", "b", "c", "cut.wav").map { IxmeRioSound(it, "$base/$it") }
        try {
            // The callback collects alias to file path, but only for sounds that were saved.
            downloadSounds(SoundDownloader(app, ArrayList(sounds)) { alias, file -> loaded[alias] = file })
        } finally {
            server.stop(0)
        }

        // Only a/ding.wav and b are reported; the escaping name and the cut download are not.
        assertEquals(setOf("a/ding.wav", "b"), loaded.keys)
        // Without a header, the name comes from the last URL segment. With a header, it comes from
        // the header's filename, possibly followed by a suffix.
        assertEquals("ding.wav", File(loaded.getValue("a/ding.wav")).name)
        assertTrue(File(loaded.getValue("b")).name.startsWith("dong.wav"))
        // After the download the sound root holds exactly one folder, the one b was written to, so
        // the old folder is gone.
        assertEquals(listOf(File(loaded.getValue("b")).parentFile!!.name), root.list()!!.toList())
        assertFalse(File(app.cacheDir, "escape.wav").exists())
        assertFalse(File(loaded.getValue("b")).resolveSibling("cut.wav").exists())
    }

    @Test
    fun `user query parameters omit nulls and let custom ones win`() {
        // The null userId is left out, gender appears in lower case, numbers become strings, and
        // the custom age replaces the built-in one.
        val user = IxmeRioUser(userId = null, userName = "Kim", age = 30, gender = IxmeRioUserGender.Female)
        user.userScore = 7
        user.addCustomParameter("age", "thirty")
        assertEquals(
            mapOf("userName" to "Kim", "age" to "thirty", "gender" to "female", "userScore" to "7"),
            user.convertQueryParameters()
        )
    }

    @Test
    fun `log data leaves out null keys`() {
        // Null campaignKey and null parameter keys are left out. A parameter map becomes a nested
        // object; the expected text is parsed first so that both sides share one form.
        assertEquals("""{"name":"n","feature":"show"}""", IxmeRioLog.Data("n", "show", null, null).toJSONObject().toString())
        assertEquals(
            JSONObject("""{"name":"n","feature":"click","campaignKey":"ck","parameter":{"p":1}}""").toString(),
            IxmeRioLog.Data("n", "click", "ck", mapOf("p" to 1)).toJSONObject().toString()
        )
    }

    @Test
    fun `throttleFirst passes the first of a window and debounce the last of a burst`() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        val passed = mutableListOf<Int>()
        // With a 100 ms window, 1 passes, 2 falls inside 1's window and is dropped, and 3 arrives
        // 200 ms later in a new window. The list is synchronized because delivery runs on Default
        // dispatcher threads.
        val throttled = throttleFirst<Int>(100L, scope) { synchronized(passed) { passed += it } }
        throttled(1)
        throttled(2)
        delay(200)
        throttled(3)
        // The short wait lets the delivery launched for 3 run before the check.
        delay(50)
        assertEquals(listOf(1, 3), synchronized(passed) { passed.toList() })

        passed.clear()
        // With a 100 ms debounce, 2 replaces 1. Nothing has been passed on after 50 ms, and after
        // about 200 ms only 2 has.
        val debounced = debounce(100L, scope) { synchronized(passed) { passed += it as Int } }
        debounced(1)
        debounced(2)
        delay(50)
        assertEquals(emptyList<Int>(), synchronized(passed) { passed.toList() })
        delay(150)
        assertEquals(listOf(2), synchronized(passed) { passed.toList() })
    }
}
