/*
 * Bridges JavaScript calls from a page in a WebView to native video playback, chat, navigation and
 * host-app callbacks. Every exposed method except GET_SDK_VERSION wraps its work in webView.post.
 * Those calls arrive on a WebView binder thread, so the work then runs on the UI thread in the
 * order the calls were posted. Inside those runnables the class reads and writes state kept on the
 * presenter (liveStreamUrl, isPaused, isReplay, currentPositionSec, swipeDownEnabled, isLoaded)
 * and drives its view, while host events go through the global IxmeRio.handler. In SET_USER_NAME,
 * SET_CONF, CUSTOM_ACTION and onReceiveIxmerioEvent, a JSON parse or missing-key failure is caught
 * and logged, and the rest of that call is skipped.
 */
package cloud.ixmerio.sdk

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.logDebug
import cloud.ixmerio.sdk.extension.logError
import cloud.ixmerio.sdk.extension.throttleFirst

import org.json.JSONObject

/**
 * Methods annotated with JavascriptInterface are the ones a page script can call once an instance
 * is added to the web view; their upper-case names are the message vocabulary the page uses, and
 * each delegates to the presenter or its view.
 */
internal class IxmeRioAppInterface(
    private val webView: WebView,
    private val presenter: VideoViewPresenter
) {

    /**
     * Formats calls as "JavascriptInterface.NAME(params)"; string arguments are quoted by callers
     * so an empty value stays visible, e.g. SET_POSTER_URL("a") logs
     * JavascriptInterface.SET_POSTER_URL('a') and a null URL logs (null).
     */
    private fun logCall(method: String, params: String?) {
        logDebug("JavascriptInterface.$method($params)")
    }

    @JavascriptInterface
    fun ON_CAMPAIGN_STATUS_CHANGED(status: String) {
        // Posting moves the work off the JavaScript bridge thread onto the UI thread, where the
        // presenter's view can be touched; every other bridge method repeats this pattern.
        webView.post {
            logCall("ON_CAMPAIGN_STATUS_CHANGED", status)
            presenter.apply {
                // Both handler methods receive the same context and status; with no handler set
                // the status is only logged.
                IxmeRio.handler?.changeCampaignStatus(context, status)
                IxmeRio.handler?.onChangeCampaignStatus(context, status)
            }
        }
    }

    @JavascriptInterface
    fun SET_POSTER_URL(posterUrl: String?) {
        webView.post {
            logCall("SET_POSTER_URL", if (posterUrl == null) "null" else "'$posterUrl'")
            // A null URL is passed through unchanged, so downloadPosterImage decides what an
            // absent poster means.
            presenter.downloadPosterImage(posterUrl, 0, 0, false)
        }
    }

    @JavascriptInterface
    fun CLICK_SHARE_BTN(shareUrl: String) {
        webView.post {
            logCall("CLICK_SHARE_BTN", shareUrl)
            presenter.apply {
                view.share(shareUrl)
            }
        }
    }

    @JavascriptInterface
    fun SHOW_NATIVE_DEBUG() {
        webView.post {
            // Only logs; no debug view is opened here.
            logCall("SHOW_NATIVE_DEBUG", "")
        }
    }

    @JavascriptInterface
    fun DISABLE_SWIPE_DOWN() {
        webView.post {
            logCall("DISABLE_SWIPE_DOWN", "")
            // Only flips the presenter flag; whoever handles the swipe gesture must read it.
            presenter.swipeDownEnabled = false
        }
    }

    @JavascriptInterface
    fun ENABLE_SWIPE_DOWN() {
        webView.post {
            logCall("ENABLE_SWIPE_DOWN", "")
            presenter.swipeDownEnabled = true
        }
    }

    @JavascriptInterface
    fun SET_LIVE_STREAM_URL(liveStreamUrl: String?) {
        webView.post {
            logCall("SET_LIVE_STREAM_URL", if (liveStreamUrl == null) "null" else "'$liveStreamUrl'")
            presenter.apply {
                // Three cases: an empty or null URL clears a running stream, a new URL switches
                // the player to it, and the same URL restarts the player only when it is stalled.
                if (liveStreamUrl.isNullOrEmpty()) {
                    // The check avoids stopping the video and showing the reload button again when
                    // no stream was set, e.g. two empty calls in a row act once.
                    if (this.liveStreamUrl.isNotEmpty()) {
                        this.liveStreamUrl = ""
                        view.stopVideo()
                        view.showReloadButton()
                    }
                } else if (this.liveStreamUrl != liveStreamUrl) {
                    this.liveStreamUrl = liveStreamUrl
                    view.showPlayer()
                } else {
                    // A repeated URL while the player is ready or buffering leaves playback alone;
                    // in any other state, such as after an error, the same URL reopens the player.
                    if (playerState != IxmeRioExoPlayer.State.STATE_READY && playerState != IxmeRioExoPlayer.State.STATE_BUFFERING) {
                        this.liveStreamUrl = liveStreamUrl
                        view.showPlayer()
                    }
                }

                // play() runs in all three cases, including right after the stream was cleared.
                play()
            }
        }
    }

    @JavascriptInterface
    fun ENTER_PIP() {
        webView.post {
            logCall("ENTER_PIP", "")
            presenter.apply {
                view.callPictureInPicture()
            }
        }
    }

    @JavascriptInterface
    fun NAVIGATION(accessUrl: String?) {
        webView.post {
            logCall("NAVIGATION", if (accessUrl == null) "null" else "'$accessUrl'")
            // A null URL is logged and otherwise ignored.
            if (accessUrl != null) {
                presenter.handleNavigation(accessUrl)
            }
        }
    }

    @JavascriptInterface
    fun SHOW_CHAT_INPUT() {
        webView.post {
            // Goes through chatInputAction, so rapid repeated calls may be collapsed into one.
            chatInputAction(Unit)
        }
    }

    // Throttled while the web view has a lifecycle owner, otherwise runs on every call
    private val chatInputAction: (Unit) -> Unit = webView.findViewTreeLifecycleOwner()?.let { lifecycleOwner ->
        throttleFirst(
            coroutineScope = lifecycleOwner.lifecycleScope
        ) { _: Unit ->
            logCall("SHOW_CHAT_INPUT", "")
            presenter.view.showChatInput()
        }
    } ?: {
        // The lifecycle owner is looked up once, when this object is constructed; if none is found
        // then, this unthrottled lambda stays in use for the object's whole lifetime.
        logCall("SHOW_CHAT_INPUT", "")
        presenter.view.showChatInput()
    }

    @JavascriptInterface
    fun CLOSE() {
        webView.post {
            logCall("CLOSE", "")
            presenter.apply {
                view.close()
            }
        }
    }

    @JavascriptInterface
    fun RELOAD_VIDEO() {
        webView.post {
            logCall("RELOAD_VIDEO", "")
            presenter.apply {
                // Releasing first makes play() start from a freshly built player instead of
                // reusing the old one.
                view.releasePlayer()
                play()
            }
        }
    }

    @JavascriptInterface
    fun ERROR(code: String, message: String) {
        webView.post {
            logCall("ERROR", "$code, $message")
            presenter.apply {
                // Both handler methods get the same arguments; without a handler the error is only
                // logged.
                IxmeRio.handler?.error(context, code, message)
                IxmeRio.handler?.onError(context, code, message)
            }
        }
    }

    @JavascriptInterface
    fun PAUSE_VIDEO() {
        webView.post {
            logCall("PAUSE_VIDEO", "")
            presenter.apply {
                // The flag is set before the view call so that presenter code reading isPaused
                // already sees the paused state.
                isPaused = true
                view.pauseVideo()
            }
        }
    }

    @JavascriptInterface
    fun PLAY_VIDEO() {
        webView.post {
            logCall("PLAY_VIDEO", "")
            presenter.apply {
                isPaused = false
                play()
            }
        }
    }

    @JavascriptInterface
    fun SET_USER_NAME(payload: String) {
        webView.post {
            logCall("SET_USER_NAME", payload)
            presenter.apply {
                try {
                    // A payload that is not a JSON object throws here and is only logged; with no
                    // handler the parsed object is dropped.
                    IxmeRio.handler?.onSetUserName(JSONObject(payload))
                } catch (e: Exception) {
                    logError(e)
                }
            }
        }
    }

    @JavascriptInterface
    fun SET_CONF(payload: String) {
        webView.post {
            logCall("SET_CONF", payload)
            presenter.apply {
                // The position is reset before parsing, so even a malformed config leaves it at
                // zero.
                currentPositionSec = 0f
                try {
                    view.showProgressBar()
                    val jsonObject = JSONObject(payload)
                    // getString and getInt throw when a key is missing or of the wrong type, so
                    // the four keys up to campaignInfo must all be present; otherwise nothing
                    // below runs, although the progress bar has already been shown.
                    val chatInputPlaceholderText = jsonObject.getString("chatInputPlaceholderText")
                    val chatInputSendText = jsonObject.getString("chatInputSendText")
                    val chatInputMaxLength = jsonObject.getInt("chatInputMaxLength")
                    val campaignInfo = jsonObject.getJSONObject("campaignInfo")
                    // isReplay changes only when the key is present; otherwise the earlier value,
                    // possibly set by REPLAY, is kept.
                    if (jsonObject.has("isReplay")) {
                        isReplay = jsonObject.getBoolean("isReplay")
                    }
                    if (jsonObject.has("videoAspectRatio")) {
                        val videoAspectRatio = jsonObject.getString("videoAspectRatio")
                        parseVideoRatio(videoAspectRatio)
                        // The parsed ratio decides the layout: wide video allows rotation and
                        // keeps the poster, any other ratio locks portrait and hides it.
                        if (isWideVideo()) {
                            view.enableRotation()
                            view.setVideoRatio(videoAspectRatio, true)
                        } else {
                            view.lockPortrait()
                            view.hidePoster()
                            view.setVideoRatio(videoAspectRatio, false)
                        }
                    } else {
                        // A config without a ratio is treated like non-wide video, except that no
                        // ratio is passed to the view.
                        view.lockPortrait()
                        view.hidePoster()
                    }
                    view.updatePictureInPictureParams()
                    IxmeRio.handler?.campaignInfo(campaignInfo)
                    IxmeRio.handler?.onCampaignInfo(campaignInfo)
                    view.setChatInputTexts(chatInputPlaceholderText, chatInputSendText, chatInputMaxLength)
                    view.sendSafeAreaMargin()
                    view.setChatListMarginBottom(0)
                } catch (e: Exception) {
                    logError(e)
                }
            }
        }
    }

    @JavascriptInterface
    fun DOWNLOAD_COUPON(couponId: String?) {
        webView.post {
            logCall("DOWNLOAD_COUPON", couponId ?: "null")
            // A null id is only logged; the callback object receives both the presenter and the id
            // so results can be routed back.
            if (couponId != null) {
                presenter.apply {
                    IxmeRio.downloadCoupon(context, couponId, VideoViewPresenterDownloadCouponCallback(this, couponId))
                }
            }
        }
    }

    @JavascriptInterface
    fun CUSTOM_ACTION(json: String) {
        webView.post {
            logCall("CUSTOM_ACTION", json)
            presenter.apply {
                try {
                    val jsonObject = JSONObject(json)
                    // All three keys are required; any missing one throws, and the custom action
                    // is then not started.
                    val actionId = jsonObject.getString("id")
                    val type = jsonObject.getString("type")
                    val payload = jsonObject.getString("payload")
                    IxmeRio.customAction(context, actionId, type, payload, VideoViewPresenterCustomActionCallback(this, actionId))
                } catch (e: Exception) {
                    logError(e)
                }
            }
        }
    }

    @JavascriptInterface
    fun GET_SDK_VERSION(): String {
        logCall("GET_SDK_VERSION", "")
        return "1.3.0"
    }

    @JavascriptInterface
    fun SET_VIDEO_CURRENT_TIME(currentTimeSec: Float) {
        webView.post {
            logCall("SET_VIDEO_CURRENT_TIME", "$currentTimeSec")
            presenter.apply {
                currentPositionSec = currentTimeSec
                // Seconds become milliseconds with truncation, e.g. 12.5 gives 12500 and 1.0005
                // gives 1000.
                view.seekTo((currentTimeSec * 1000).toLong())
            }
        }
    }

    @JavascriptInterface
    fun SET_IS_PLAYING_VIDEO(isPlayingVideo: Boolean) {
        webView.post {
            logCall("SET_IS_PLAYING_VIDEO", "$isPlayingVideo")
            if (isPlayingVideo) {
                // PLAY_VIDEO and PAUSE_VIDEO post again, so the real work runs on a later UI pass,
                // after anything already queued.
                PLAY_VIDEO()
            } else {
                PAUSE_VIDEO()
            }
        }
    }

    @JavascriptInterface
    fun SYSTEM_INIT() {
        webView.post {
            logCall("SYSTEM_INIT", "")
            presenter.apply {
                // The join flag is cleared on each init; it is set again only by an
                // ON_SUCCESS_CAMPAIGN_JOIN event in onReceiveIxmerioEvent.
                IxmeRio.isSuccessCampaignJoin = false
                webViewCallback.notifyVideoInitialized()
                this.isLoaded = true
                // Starting muted is applied both to the web side and to the native view, so the
                // two agree.
                if (IxmeRio.isMuteWhenPlayStart()) {
                    webViewCallback.setVideoMute(true)
                    view.setMuted(true)
                }
            }
        }
    }

    @JavascriptInterface
    fun REPLAY(replayVideoId: Int, campaignId: Int) {
        webView.post {
            logCall("REPLAY", "$replayVideoId, $campaignId")
            // The ids are only logged; only the replay flag is kept.
            presenter.isReplay = true
        }
    }

    @JavascriptInterface
    fun DEBUG_LOG(log: String) {
        webView.post {
            logCall("DEBUG_LOG", log)
        }
    }

    @JavascriptInterface
    fun onReceiveIxmerioEvent(ixmerioEvent: String, payload: String?) {
        webView.post {
            logCall("onReceiveIxmerioEvent", "ixmerioEvent=$ixmerioEvent, payload=$payload")
            presenter.apply {
                try {
                    ixmerioEvent?.let {
                        // The event itself is a JSON object with a name and a metadata.type; type
                        // comes from get() and is matched by equality, so a non-string type falls
                        // to the empty branch.
                        val jsonObject = JSONObject(it)
                        val name = jsonObject.getString("name")
                        val type = jsonObject.getJSONObject("metadata").get("type")
                        when (type) {
                            "INTERNAL_MESSAGE", "VIDEO_CONTROL" -> {
                                // Internal and video-control events carry their data in payload;
                                // without it, they are ignored.
                                if (payload != null) {
                                    name?.let {
                                        when (it) {
                                            "ON_CONFIG_RECEIVED" -> {
                                                val jsonObject = JSONObject(payload)
                                                val aspectRatio = jsonObject.getString("videoAspectRatio")
                                                parseVideoRatio(aspectRatio)
                                            }
                                            "SET_SCREEN_ORIENTATION" -> {
                                                val jsonObject = JSONObject(payload)
                                                val orientation = jsonObject.getString("orientation")
                                                view.changeOrientation(orientation)
                                            }
                                            "VIBRATE" -> {
                                                val jsonObject = JSONObject(payload)
                                                val type = jsonObject.getString("type")
                                                vibrate(type)
                                            }
                                            "PLAY_SOUND" -> {
                                                val jsonObject = JSONObject(payload);
                                                val alias = jsonObject.getString("alias")
                                                val url = jsonObject.getString("url")
                                                playSound(alias, url)
                                            }
                                            "SET_SOUNDS" -> {
                                                val jsonObject = JSONObject(payload);
                                                val sounds = jsonObject.getJSONArray("sounds")
                                                // Each SET_SOUNDS replaces the previous sound
                                                // manager with one built from the new list.
                                                soundManager = IxmeRioSoundManager(context, sounds)
                                            }
                                            "ON_CHANGED_VIDEO_EXPANDED" -> {
                                                val jsonObject  = JSONObject(payload);
                                                val expanded = jsonObject.getBoolean("videoExpanded")
                                                view.setVideoExpanded(expanded)
                                            }
                                            "SET_VIDEO_POSITION" -> {
                                                val jsonObject  = JSONObject(payload);
                                                val x = jsonObject.getInt("x")
                                                val y = jsonObject.getInt("y")
                                                val width = jsonObject.getInt("width")
                                                val height = jsonObject.getInt("height")
                                                view.setVideoBounds(x, y, width, height)
                                            }
                                            "OPEN_DEEPLINK" -> {
                                                val jsonObject  = JSONObject(payload);
                                                val scheme = jsonObject.getString("scheme")
                                                // The "scheme" value is used as a full URI; if no
                                                // activity can handle it, startActivity throws and
                                                // the outer catch logs it.
                                                val uri = Uri.parse(scheme)
                                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                                context.startActivity(intent)
                                            }
                                            else -> { }
                                        }
                                    }
                                }
                            }
                            "USER_IMPLEMENTS_CALLBACK" -> {
                                // compareTo returning 0 means an exact, case-sensitive name match.
                                if (name.compareTo("ON_SUCCESS_CAMPAIGN_JOIN") == 0) {
                                    IxmeRio.isSuccessCampaignJoin = true
                                }

                                // Every callback event, including the join event, is forwarded; a
                                // missing payload is sent as an empty JSON object.
                                IxmeRio.handler?.onReceivedCommand(
                                    context,
                                    name,
                                    JSONObject(payload ?: "{}")
                                )

                            }

                            else -> { }
                        }
                    }
                } catch (e: Exception) {
                    logError(e)
                }
            }
        }
    }

    @JavascriptInterface
    fun WRITTEN(state: Int) {
        webView.post {
            logCall("WRITTEN", state.toString())
            presenter.apply {
                // Only state 0 hides the chat input; other values are only logged.
                if (state == 0) {
                    view.hideChatInput()
                }
            }
        }
    }

    @JavascriptInterface
    fun SET_VIDEO_MUTE(isMuted: Boolean) {
        webView.post {
            logCall("SET_VIDEO_MUTE", "isMuted=$isMuted")
            presenter.apply {
                view.setMuted(isMuted)
                // Unmuting also reclaims audio through the view; muting does not release it here.
                if (!isMuted) view.gainAudio()
            }
        }
    }
}
