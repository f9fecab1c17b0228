/*
 * Drives the player screen the way the host app would. IxmeRio.play queues the activity,
 * Robolectric creates it, and tests then call the bridge that the activity registered in its web
 * view, just as the page would. A recording handler turns each host callback into a line in calls,
 * and it keeps the coupon and custom action callbacks so tests can answer them later. Checks read
 * the web view's last evaluated script, the player view and its player, dialogs, started
 * activities and logs. Global IxmeRio settings are reset before each test, and a local HTTP server
 * starts only when a test serves files; tearDown stops it.
 */
package cloud.ixmerio.sdk

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.ui.ChatInputView
import cloud.ixmerio.sdk.ui.IxmeRioWebView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The player screen's jobs, each from IxmeRio.play with the page's calls made on the registered
 * bridge.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()
    /**
     * Callbacks handed to downloadCoupon and customAction, in call order, so a test can answer
     * them after the request.
     */
    private val callbacks = mutableListOf<IxmeRioHandlerCallback>()
    /**
     * The value shareIntent returns; it stays null unless a test sets an app intent.
     */
    private var shareIntent: Intent? = null
    private lateinit var activity: VideoViewActivity
    private lateinit var bridge: IxmeRioAppInterface
    /**
     * Created by the first serve call and shared by every path in a test; tearDown stops it.
     */
    private var server: HttpServer? = null

    /**
     * Only the callbacks the tests check are overridden, and each one appends a readable line.
     */
    private val handler = object : IxmeRioHandler {
        override fun onChangeCampaignStatus(context: Context, status: String) { calls += "status $status" }
        override fun onError(context: Context, code: String, message: String) { calls += "error $code $message" }
        override fun onSetUserName(payload: JSONObject) { calls += "userName $payload" }
        override fun onCampaignInfo(campaignInfo: JSONObject) { calls += "campaignInfo $campaignInfo" }
        override fun onReceivedCommand(context: Context, name: String, payload: JSONObject) { calls += "command $name $payload" }
        override fun navigation(uri: String) { calls += "navigation $uri" }
        override fun navigation(context: Context, uri: String) { calls += "navigation context $uri" }
        override fun downloadCoupon(context: Context, couponId: String, callback: IxmeRioHandlerCallback) {
            calls += "coupon $couponId"
            callbacks += callback
        }
        override fun customAction(context: Context, id: String, type: String, payload: String, callback: IxmeRioHandlerCallback) {
            calls += "action $id $type $payload"
            callbacks += callback
        }
        override fun shareIntent(context: Context, shareUrl: String) = shareIntent
    }

    @Before
    fun setUp() {
        // init points the SDK at a local base URL. The following lines reset settings that the
        // IxmeRio object would otherwise carry over from earlier tests.
        IxmeRio.init("ak", "http://127.0.0.1:9")
        IxmeRio.handler = handler
        IxmeRio.user = null
        IxmeRio.setMuteWhenPlayStart(false)
        IxmeRio.setAutoResumeVideoOnCallEnded(false)
        IxmeRio.setNextActionOnHandleNavigation(null)
        IxmeRio.setOnAudioFocusListener(null)
    }

    @After
    fun tearDown() {
        server?.stop(0)
    }

    private fun open() {
        IxmeRio.play(app, "ck")
        // play only queues the intent. Building the activity from that intent and calling setup
        // takes it to resumed, and only then is the bridge read from its web view.
        activity = Robolectric.buildActivity(VideoViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        bridge = shadowOf(activity.webView).getJavascriptInterface("IxmeRioAppInterface") as IxmeRioAppInterface
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Makes a bridge call as the page would, then drains the main looper so posted work has
     * finished before the check.
     */
    private fun page(call: IxmeRioAppInterface.() -> Unit) {
        bridge.call()
        idle()
    }

    /**
     * The event JSON carries only a name and a metadata type; the payload goes as a separate
     * string argument.
     */
    private fun event(name: String, type: String, payload: String?) =
        page { onReceiveIxmerioEvent("""{"name":"$name","metadata":{"type":"$type"}}""", payload) }

    private val lastScript get() = shadowOf(activity.webView).lastEvaluatedJavascript

    /**
     * Can be null when no player is attached; tests use !! wherever a player is expected.
     */
    private val player get() = activity.playerView.findViewById<StyledPlayerView>(R.id.ixmeRioExoPlayerView).player

    /**
     * Polls up to 100 times with 20 ms sleeps, about two seconds in all, for work finished off the
     * main looper. On timeout it returns quietly, so the following assertion reports the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
    }

    /**
     * Each path answers 200 with the given body and headers. The return value is the full URL on
     * the server's chosen port.
     */
    private fun serve(path: String, body: ByteArray, headers: Map<String, String> = emptyMap()): String {
        val server = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it; it.start() }
        server.createContext(path) { exchange ->
            headers.forEach { (key, value) -> exchange.responseHeaders.add(key, value) }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        return "http://127.0.0.1:${server.address.port}$path"
    }

    /**
     * The chat texts, max length and campaign info are fixed, and videoAspectRatio is added only
     * when a ratio is given.
     */
    private fun conf(ratio: String?) = JSONObject(
        """{"chatInputPlaceholderText":"Say hi","chatInputSendText":"Go","chatInputMaxLength":20,"campaignInfo":{"id":7}}"""
    ).apply { ratio?.let { put("videoAspectRatio", it) } }.toString()

    @Test
    fun `J1 play opens the player page with the bridge and the clients, and nothing without a key or init`() {
        // With a user set, the load URL carries accessKey, campaignKey and userId as query
        // parameters, plus gender defaulting to neutral.
        IxmeRio.user = IxmeRioUser(userId = "u1")
        open()
        val webView = shadowOf(activity.webView)
        val url = Uri.parse(webView.lastLoadedUrl)
        // Clearing the query leaves the base URL followed by /player.
        assertEquals("http://127.0.0.1:9/player", url.buildUpon().clearQuery().toString())
        assertEquals(listOf("ak", "ck", "u1", "neutral"), listOf("ak", "ck", "userId", "gender").map { url.getQueryParameter(it) })
        assertTrue(webView.webViewClient is VideoViewWebViewClient)
        assertTrue(webView.webChromeClient is VideoViewChromeClient)

        // Progress below 100 shows the progress bar, and 100 hides it.
        activity.webView.webChromeClient!!.onProgressChanged(activity.webView, 30)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        activity.webView.webChromeClient!!.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, activity.progressBar.visibility)
        // A JavaScript confirm opens a native dialog showing the message, and its negative button
        // must respond to a click.
        activity.webView.webChromeClient!!.onJsConfirm(activity.webView, null, "Leave?", null)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Leave?", confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick())

        // An empty campaign key and a cleared access key each stop play before any activity
        // starts, and each logs its own reason.
        IxmeRio.play(app, "")
        IxmeRio.accessKey = null
        IxmeRio.play(app, "ck")
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(ShadowLog.getLogs().any { it.msg == "campaignKey is empty" })
        assertTrue(ShadowLog.getLogs().any { it.msg == "accessKey is null" })
    }

    @Test
    fun `J2 handshake and config`() {
        // With mute at start on, SYSTEM_INIT marks the page loaded and sends the mute state to the
        // page.
        IxmeRio.setMuteWhenPlayStart(true)
        open()
        page { SYSTEM_INIT() }
        assertTrue(activity.pageLoaded)
        assertEquals("window.__receiveAppEvent('SET_VIDEO_MUTE', true);", lastScript)
        // The version string is returned synchronously to the page.
        assertEquals("1.3.0", bridge.GET_SDK_VERSION())

        // A wide config reports campaign info to the host, sends a chat list margin of 0 px, sets
        // the 16:9 ratio on the player view and allows pinch.
        page { SET_CONF(conf("16:9")) }
        assertEquals("campaignInfo {\"id\":7}", calls.last())
        assertEquals("window.__receiveAppEvent('SET_CHAT_LIST_MARGIN_BOTTOM', {value: '0px'});", lastScript)
        assertEquals("16:9", (activity.playerView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
        assertTrue(activity.webView.canPinchInOut)
        // The chat input dialog takes its hint and button text from the last config.
        page { SHOW_CHAT_INPUT() }
        val input = ShadowDialog.getLatestDialog().findViewById<ChatInputView>(R.id.inputView)
        assertEquals("Say hi", input.etChat.hint.toString())
        assertEquals("Go", input.btSend.text.toString())

        // A tall ratio locks portrait and turns pinch off.
        page { SET_CONF(conf("9:16")) }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertFalse(activity.webView.canPinchInOut)

        // Invalid JSON reaches no host callback; calls still holds only the two campaignInfo lines
        // from the valid configs.
        page { SET_CONF("{not json") }
        assertEquals(2, calls.size)

        // An internal config event can change the ratio later, and 4:3 counts as wide.
        event("ON_CONFIG_RECEIVED", "INTERNAL_MESSAGE", """{"videoAspectRatio":"4:3"}""")
        assertTrue(activity.presenter.isWideVideo())
    }

    @Test
    fun `J3 playback follows the page`() {
        open()
        // The stream URL becomes the player's media item, and playback is requested.
        page { SET_LIVE_STREAM_URL("http://127.0.0.1:9/live/stream.m3u8") }
        assertEquals("http://127.0.0.1:9/live/stream.m3u8", player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player!!.playWhenReady)

        page { PAUSE_VIDEO() }
        assertFalse(player!!.playWhenReady)
        // The page's playing flag resumes playback; an extra drain runs before the check.
        page { SET_IS_PLAYING_VIDEO(true) }
        idle()
        assertTrue(player!!.playWhenReady)

        val first = player
        // Reload creates a new player instance rather than reusing the old one.
        page { RELOAD_VIDEO() }
        assertTrue(player !== first && player != null)

        // REPLAY marks the presenter as replay. The page gives time in seconds and the player
        // reports milliseconds, so 12.5 becomes 12500.
        page { REPLAY(1, 2) }
        assertEquals(true, activity.presenter.isReplay)
        page { SET_VIDEO_CURRENT_TIME(12.5f) }
        assertEquals(12500L, activity.playerView.getCurrentPosition())

        // A tracker started by hand reports the position back to the page in seconds.
        VideoViewActivity.ProgressTracker(activity.playerView, DurationPositionListener(activity)).start()
        idle()
        assertEquals("window.__receiveAppEvent('ON_VIDEO_TIME_UPDATED', 12.5);", lastScript)

        // A null URL puts the player back to idle and shows the reload button on the page.
        page { SET_LIVE_STREAM_URL(null) }
        assertEquals("window.__receiveAppEvent('RELOAD_BTN', true);", lastScript)
        assertEquals(Player.STATE_IDLE, player!!.playbackState)
    }

    @Test
    fun `J4 the poster is fetched and shown`() {
        // A 4 by 2 PNG is served locally. waitFor polls until the drawable is set, and an
        // intrinsic width of 4 shows the served image was decoded.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val url = serve("/poster.png", png.toByteArray())
        open()
        page { SET_POSTER_URL(url) }
        waitFor { activity.errorImageView.drawable != null }
        assertEquals(4, activity.errorImageView.drawable.intrinsicWidth)
        assertEquals(View.VISIBLE, activity.errorImageView.visibility)
    }

    @Test
    fun `J5 mute, audio focus and phone calls`() {
        // The phone state permission is granted before opening so that call state changes are
        // seen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        open()
        page { SET_LIVE_STREAM_URL("http://127.0.0.1:9/live.m3u8") }
        // Mute sets the volume to 0, and unmute sets it to 1.
        page { SET_VIDEO_MUTE(true) }
        assertEquals(0f, player!!.volume)
        page { SET_VIDEO_MUTE(false) }
        assertEquals(1f, player!!.volume)

        // The player's own focus request is read back, and its listener is called directly. A
        // listener set by the app receives loss and gain in that order.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        val heard = mutableListOf<String>()
        IxmeRio.setOnAudioFocusListener(object : IxmeRioExoPlayer.OnAudioFocusChangeListener {
            override fun onGain() { heard += "gain" }
            override fun onLoss() { heard += "loss" }
        })
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(listOf("loss", "gain"), heard)

        IxmeRio.setOnAudioFocusListener(null)
        // Live stream, zen mode off and auto resume on: a call going off hook and then back to
        // idle restarts playback and tells the page to hide the reload button.
        IxmeRio.setAutoResumeVideoOnCallEnded(true)
        activity.presenter.isReplay = false
        Settings.Global.putInt(app.contentResolver, "zen_mode", 0)
        page { PAUSE_VIDEO() }
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_IDLE)
        idle()
        assertEquals("window.__receiveAppEvent('RELOAD_BTN', false);", lastScript)
        assertTrue(player!!.playWhenReady)
    }

    @Test
    fun `J6 chat input writes to the page and closes`() {
        open()
        page { SET_CONF(conf(null)) }
        page { SHOW_CHAT_INPUT() }
        val dialog = ShadowDialog.getLatestDialog() as ChatInputDialog
        assertTrue(dialog.isShowing)
        // Showing the chat input sends the chat list margin to the page.
        assertTrue(lastScript.startsWith("window.__receiveAppEvent('SET_CHAT_LIST_MARGIN_BOTTOM'"))

        val input = dialog.findViewById<ChatInputView>(R.id.inputView)
        // Quotes in the typed message arrive escaped inside the WRITE payload.
        input.etChat.setText("hello \"you\"")
        input.btSend.performClick()
        assertEquals("window.__receiveAppEvent('WRITE', {\"message\":\"hello \\\"you\\\"\"});", lastScript)

        // WRITTEN closes the dialog and tells the page the chat input is hidden.
        page { WRITTEN(0) }
        assertFalse(dialog.isShowing)
        assertEquals("window.__receiveAppEvent('HIDDEN_CHAT_INPUT');", lastScript)
    }

    @Test
    fun `J7 share opens one share sheet at a time, or the app's intent`() {
        open()
        // Two quick clicks start a single chooser carrying the URL as EXTRA_TEXT; the second click
        // starts nothing.
        page { CLICK_SHARE_BTN("https://ixmer.io/c/1") }
        page { CLICK_SHARE_BTN("https://ixmer.io/c/1") }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://ixmer.io/c/1", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(shadowOf(activity).nextStartedActivity)

        // After 200 ms a click shares again, and since the app now returns its own intent, that
        // intent is started instead of the chooser.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        shareIntent = Intent("app.SHARE")
        page { CLICK_SHARE_BTN("https://ixmer.io/c/1") }
        assertEquals("app.SHARE", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun `J8 coupon and custom action results reach the page`() {
        open()
        // Both requests reach the host, and answering later through the kept callbacks sends the
        // matching events to the page.
        page { DOWNLOAD_COUPON("C1") }
        page { CUSTOM_ACTION("""{"id":"A1","type":"LINK","payload":"p"}""") }
        assertEquals(listOf("coupon C1", "action A1 LINK p"), calls)
        val (coupon, action) = callbacks

        coupon.complete()
        // complete sends the completion event with the coupon id as a quoted string.
        assertEquals("window.__receiveAppEvent('COMPLETE_DOWNLOAD_COUPON', 'C1');", lastScript)
        coupon.couponResult(true, "ok", IxmeRio.CouponPopupStatus.HIDE, IxmeRio.CouponPopupResultAlertType.TOAST)
        assertEquals("window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', {\"coupon\":\"C1\",\"success\":true,\"couponStatus\":\"HIDE\",\"message\":\"ok\",\"alertType\":\"TOAST\"});", lastScript)
        action.complete()
        assertEquals("window.__receiveAppEvent('COMPLETE_CUSTOM_ACTION', 'A1');", lastScript)
        // customActionResult takes status and alert type as strings and places message before
        // couponStatus, unlike couponResult.
        action.customActionResult(false, "no", "KEEP", "ALERT")
        assertEquals("window.__receiveAppEvent('CUSTOM_ACTION_RESULT', {\"id\":\"A1\",\"success\":false,\"message\":\"no\",\"couponStatus\":\"KEEP\",\"alertType\":\"ALERT\"});", lastScript)
    }

    @Test
    fun `J9 navigation follows the next action, and deep links open`() {
        open()
        // With no next action set, the host receives no navigation call.
        page { NAVIGATION("app://none") }
        assertEquals(emptyList<String>(), calls)

        IxmeRio.setNextActionOnHandleNavigation(IxmeRio.ActionType.KEEP)
        // KEEP calls both navigation overloads at once and leaves the screen open.
        page { NAVIGATION("app://keep") }
        assertEquals(listOf("navigation app://keep", "navigation context app://keep"), calls)
        assertFalse(activity.isFinishing)

        IxmeRio.setNextActionOnHandleNavigation(IxmeRio.ActionType.PIP)
        // PIP enters picture-in-picture at once, but no host call happens right away; the context
        // overload is called only after the looper advances up to 500 ms.
        page { NAVIGATION("app://pip") }
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(2, calls.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("navigation context app://pip", calls.last())

        IxmeRio.setNextActionOnHandleNavigation(IxmeRio.ActionType.CLOSE)
        // CLOSE finishes the activity and likewise calls the host later.
        page { NAVIGATION("app://close") }
        assertTrue(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("navigation context app://close", calls.last())

        // A deep link event starts ACTION_VIEW with the scheme as its data.
        event("OPEN_DEEPLINK", "INTERNAL_MESSAGE", """{"scheme":"shop://item/9"}""")
        val deepLink = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, deepLink.action)
        assertEquals("shop://item/9", deepLink.dataString)
    }

    @Test
    fun `J10 page events reach the app`() {
        open()
        page { ON_CAMPAIGN_STATUS_CHANGED("LIVE") }
        page { ERROR("E1", "broken") }
        page { SET_USER_NAME("""{"name":"Kim"}""") }
        // Malformed user name JSON, the debug log and native debug add no host call; the debug
        // text goes to the log.
        page { SET_USER_NAME("{") }
        page { DEBUG_LOG("page says hi") }
        page { SHOW_NATIVE_DEBUG() }
        // A USER_IMPLEMENTS_CALLBACK event goes to onReceivedCommand with its payload and marks
        // the campaign joined; a later SYSTEM_INIT clears that mark.
        event("ON_SUCCESS_CAMPAIGN_JOIN", "USER_IMPLEMENTS_CALLBACK", """{"seat":3}""")
        assertEquals(
            listOf("status LIVE", "error E1 broken", "userName {\"name\":\"Kim\"}", "command ON_SUCCESS_CAMPAIGN_JOIN {\"seat\":3}"),
            calls
        )
        assertTrue(IxmeRio.isSuccessCampaignJoin)
        assertTrue(ShadowLog.getLogs().any { it.msg == "JavascriptInterface.DEBUG_LOG(page says hi)" })
        page { SYSTEM_INIT() }
        assertFalse(IxmeRio.isSuccessCampaignJoin)
    }

    @Test
    fun `J11 picture-in-picture, orientation, sensor rotation, pinch and layout`() {
        // An accelerometer is added and auto-rotate is switched on so that sensor-driven rotation
        // can happen.
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        open()
        page { SET_CONF(conf("16:9")) }
        // Gravity along x turns the screen to landscape, and after 500 ms the request returns to
        // sensor.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(9.8f, 0f, 0f)).build())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)

        // In landscape, pinching out switches the player to zoom; in portrait, pinching in turns
        // pinch off.
        RuntimeEnvironment.setQualifiers("+land")
        PinchResizeListener(activity, activity.webView).onPinch(IxmeRioWebView.Pinch.OUT)
        val styledPlayer = activity.playerView.findViewById<StyledPlayerView>(R.id.ixmeRioExoPlayerView)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, styledPlayer.resizeMode)
        RuntimeEnvironment.setQualifiers("+port")
        PinchResizeListener(activity, activity.webView).onPinch(IxmeRioWebView.Pinch.IN)
        assertFalse(activity.webView.canPinchInOut)

        assertEquals(View.VISIBLE, activity.webView.visibility)
        // Swipe down enters picture-in-picture only while the page has it enabled.
        page { DISABLE_SWIPE_DOWN() }
        activity.webView.onSwipeDown!!.invoke()
        assertFalse(activity.isInPictureInPictureMode)
        page { ENABLE_SWIPE_DOWN() }
        activity.webView.onSwipeDown!!.invoke()
        assertTrue(activity.isInPictureInPictureMode)

        // The mode change is sent to the page and also shows in getPlayerStatus.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        assertEquals("window.__receiveAppEvent('ON_PIP_MODE_CHANGED', true);", lastScript)
        assertTrue(IxmeRio.getPlayerStatus().isPipMode)
        assertEquals(IxmeRio.PlayerLifecycle.ON_RESUME, IxmeRio.getPlayerStatus().playerLifecycle)

        // A page request for LANDSCAPE maps to sensor landscape. A configuration change sends the
        // safe area margin wrapped in a SEND_COMMAND_MESSAGE.
        event("SET_SCREEN_ORIENTATION", "VIDEO_CONTROL", """{"orientation":"LANDSCAPE"}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        activity.onConfigurationChanged(activity.resources.configuration)
        val margin = JSONObject(lastScript.removePrefix("window.__receiveAppEvent('SEND_COMMAND_MESSAGE', ").removeSuffix(");"))
        assertEquals("SET_SAFE_AREA_MARGIN", margin.getString("command"))

        // Position and size from the page are in dp; each is multiplied by density and truncated
        // to pixels, so a width of 160 at density 2 gives 320.
        event("SET_VIDEO_POSITION", "VIDEO_CONTROL", """{"x":10,"y":20,"width":160,"height":90}""")
        val params = activity.playerView.layoutParams as ConstraintLayout.LayoutParams
        val density = activity.resources.displayMetrics.density
        assertEquals(listOf(160, 90, 10, 20).map { (it * density).toInt() }, listOf(params.width, params.height, params.leftMargin, params.topMargin))

        // After the page reports the video expanded, ENTER_PIP enters picture-in-picture.
        event("ON_CHANGED_VIDEO_EXPANDED", "VIDEO_CONTROL", """{"videoExpanded":true}""")
        page { ENTER_PIP() }
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test
    fun `J12 sounds download and play, and vibration`() {
        // A 16-byte file is served, downloaded into the sound cache under its URL name and loaded
        // into the sound pool under its alias. PLAY_SOUND then plays that file's path.
        val bell = serve("/s/bell.mp3", ByteArray(16) { it.toByte() })
        open()
        event("SET_SOUNDS", "INTERNAL_MESSAGE", """{"sounds":[{"alias":"bell","url":"$bell"}]}""")
        waitFor { activity.presenter.soundManager!!.soundIds["bell"] != null }
        val file = File(app.cacheDir, "ixmerio/sound").walk().first { it.name == "bell.mp3" }
        assertEquals(16L, file.length())
        event("PLAY_SOUND", "INTERNAL_MESSAGE", """{"alias":"bell","url":"$bell"}""")
        assertTrue(shadowOf(activity.presenter.soundManager!!.soundPool).wasPathPlayed(file.path))

        // VIBRATE with a type starts vibration.
        event("VIBRATE", "INTERNAL_MESSAGE", """{"type":"HEAVY"}""")
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating)
    }

    @Test
    fun `J13 close from the page, from the app, and the bridge lost on plain http`() {
        open()
        // The screen can be closed from the page or from the app, and each path finishes the
        // activity.
        page { CLOSE() }
        assertTrue(activity.isFinishing)

        open()
        IxmeRio.close()
        assertTrue(activity.isFinishing)

        open()
        // Requests over https leave the bridge registered. Two over plain http remove it and
        // reload the page only once.
        activity.webView.webViewClient.shouldInterceptRequest(activity.webView, "https://ixmer.io/a.js")
        idle()
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("IxmeRioAppInterface"))
        repeat(2) { activity.webView.webViewClient.shouldInterceptRequest(activity.webView, "http://ixmer.io/a.js") }
        idle()
        assertNull(shadowOf(activity.webView).getJavascriptInterface("IxmeRioAppInterface"))
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun `J14 the event log writes the data as JSON`() {
        open()
        // The log line is the data as JSON: the campaign key of the open screen is added, and the
        // missing parameter key is left out.
        IxmeRio.log("coupon_click", IxmeRioLog.Feature.CLICK)
        assertEquals("""{"name":"coupon_click","feature":"click","campaignKey":"ck"}""", ShadowLog.getLogs().last().msg)
    }
}
