/*
 * Hosts a web page in an inner WebView and turns the page's JavaScript calls into callbacks on a
 * single Listener. The init block configures that inner view, installs chrome and page clients,
 * and registers IxmeRioAppInterface as a bridge. The host then supplies a Listener through
 * setListener and starts loading with setLandingUrl. Each bridge method is called off the main
 * thread, so it posts its work to the view, and the posted block reads the listener and the
 * swipeDownEnabled flag there. Page progress and load completion reach the same listener through
 * the clients, and the first plain-http request removes the bridge and reloads the page.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.extension.logDebug
import cloud.ixmerio.sdk.extension.logError
import cloud.ixmerio.sdk.extension.throttleFirst
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.net.URL
import kotlin.math.abs

/**
 * Extends WebView but does its work through an inner WebView inflated from a layout into itself;
 * settings, clients, bridge and loadUrl all target that inner view, not this one.
 */
internal class IxmeRioPlayerWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    companion object

    /**
     * Built on first touch. A fling counts as a swipe down only when vertical travel exceeds
     * horizontal travel, the finger moves down (screen y grows downward) by more than 300 px, and
     * vertical speed exceeds 40 px/s. Example: start (50,100), end (120,500) gives deltaX 70 and
     * deltaY 400, so it qualifies if velocityY is 900.
     */
    private val gestureDetector by lazy {

        GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent?,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                if (e1 != null && e2 != null) {
                    val deltaX = e2.x - e1.x
                    val deltaY = e2.y - e1.y


                    if (abs(deltaY) > abs(deltaX) && deltaY > 300 && abs(velocityY) > 40) {
                        if (swipeDownEnabled) {
                            listener?.let {

                            }
                        }
                    }
                }
                // Returning false leaves the fling unconsumed, so onTouchEvent still passes the
                // event on to the WebView's own handling.
                return false
            }
        })
    }
    /**
     * Written only by the bridge's DISABLE_SWIPE_DOWN and ENABLE_SWIPE_DOWN on the main thread,
     * and read by onFling. It starts true, so swipes count until the page turns them off.
     */
    private var swipeDownEnabled = true

    /**
     * inflate attaches the layout to this view; because of the lazy delegate, it first runs inside
     * setupWebView during init.
     */
    private val view by lazy {
        inflate(context, R.layout.view_player_webview_ixmerio, this)
    }
    private val webView by lazy {
        view.findViewById<WebView>(R.id.webView)
    }
    /**
     * Every callback is invoked on the main thread: bridge calls are posted to the view, and the
     * client callbacks already run there.
     */
    abstract class Listener {
        abstract fun onPosterLoaded(bitmap: Bitmap)
        abstract fun onLiveStreamUrl(url: String?)
        abstract fun onPlayVideo()
        abstract fun onPauseVideo()
        abstract fun onDebugLog(message:String)
        abstract fun onConfigResult(isSuccess: Boolean)
        abstract fun onClose()
        abstract fun onPageFinished()
        abstract fun onError(code: String, message: String)
        abstract fun onProgressChanged(progress: Int)
        abstract fun onSystemInit()
        abstract fun onVideoAspectRatio(ratio: String)
    }

    /**
     * Runs after swipeDownEnabled and the lazy delegates above are set up but before listener's
     * initializer below, so anything set up here may only read listener later; an assignment
     * during init would be reset to null.
     */
    init {
        setupWebView()
    }

    private var listener: Listener? = null

    fun setupWebView() {
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Appends an SDK token to the default user agent, which both servers and the page's script
        // can read to tell this view's requests apart.
        val userAgent = webView.settings.userAgentString + " ixmerio/1.3.0"
        webView.settings.apply {
            setUserAgentString(userAgent)
            javaScriptEnabled = true
            defaultTextEncodingName = "UTF-8"
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            // textZoom is a percentage; 100 renders page text at its authored size.
            textZoom = 100
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                listener?.let {

                }
                // Returning true tells WebView the alert is handled, so no dialog appears;
                // confirm() releases the page's alert() call, which otherwise stays blocked.
                result?.confirm()
                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                listener?.let {

                }
                // The preview shows no dialog: its page's confirm() gets false and goes on.
                result?.cancel()
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                // newProgress runs from 0 to 100 and is forwarded unchanged.
                listener?.onProgressChanged(newProgress)

            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                listener?.onPageFinished()
            }

            // Lives in this client instance, so once set it stays set; nothing in this class adds
            // the bridge back, even after later https loads.
            private var interfaceRemoved = false

            // The page loaded now keeps a removed bridge until it loads again, so the first
            // removal reloads it.
            private fun removeInterface(view: WebView) {
                if (interfaceRemoved) return
                interfaceRemoved = true
                view.removeJavascriptInterface("IxmeRioAppInterface")
                view.reload()
            }

            // Any plain-http request drops the JavaScript bridge
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                val url = request?.url
                // shouldInterceptRequest runs on a WebView background thread, while
                // removeJavascriptInterface and reload belong on the main thread, hence the post.
                // Either overload can fire, and many http subresources may follow, so several
                // posts can queue; interfaceRemoved turns all but the first into no-ops.
                if (url?.scheme == "http" && view != null) {
                    view.post { removeInterface(view) }
                }
                // Returning the default response lets WebView load the request normally; the check
                // only observes the scheme.
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                url: String?
            ): WebResourceResponse? {
                // Uri.parse gives no scheme for a relative string, so only an explicit http scheme
                // triggers removal; https and data URLs pass through.
                val uri = Uri.parse(url)
                if (uri?.scheme == "http" && view != null) {
                    view.post { removeInterface(view) }
                }
                return super.shouldInterceptRequest(view, url)
            }
        }

        // Registered under the same name that removeInterface removes. Pages see the object only
        // after a load, which setLandingUrl starts.
        webView.addJavascriptInterface(IxmeRioAppInterface(webView), "IxmeRioAppInterface")
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees every event first, and super handles the event unless the detector
        // reports it consumed.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    /**
     * Inner, so its posted blocks read the outer listener and swipeDownEnabled. The WebView passed
     * in is the inner one and is the target of every post.
     */
    private inner class IxmeRioAppInterface(private val webView: WebView) {

        private fun logEvent(event: String, detail: String = "") {
            logDebug("JavascriptInterface.$event($detail)")
        }
        /**
         * Resolved once, when the bridge is built inside setupWebView. If a lifecycle owner is
         * found, the action is wrapped by throttleFirst in that owner's lifecycleScope; otherwise
         * the plain fallback lambda below runs on every call, and that choice never changes
         * afterwards.
         */
        private  val chatInputAction: (Unit) -> Unit = webView.findViewTreeLifecycleOwner()?.lifecycleScope?.let { scope ->
            throttleFirst(coroutineScope = scope) { _: Unit ->
                logEvent("SHOW_CHAT_INPUT")
                listener?.let {


                }
            }

        } ?: { _: Unit ->
            logEvent("SHOW_CHAT_INPUT")
            listener?.let {


            }
        }

        @JavascriptInterface
        fun SHOW_CHAT_INPUT() {
            // Bridge methods run on a JavaScript bridge thread, not the main thread; posting moves
            // the work, including the throttled action, onto the view's main thread. Every method
            // below except GET_SDK_VERSION follows the same pattern.
            webView.post {
                chatInputAction.invoke(Unit)
            }
        }

        @JavascriptInterface
        fun CLICK_SHARE_BTN(data: String) {
            webView.post {
                logEvent("CLICK_SHARE_BTN", data)
                listener?.let {

                }
            }
        }

        @JavascriptInterface
        fun CUSTOM_ACTION(data: String) {
            webView.post {
                logEvent("CUSTOM_ACTION", data)
                listener?.let {


                }
            }
        }
        @JavascriptInterface
        fun DEBUG_LOG(message: String) {
            webView.post {
                logEvent("DEBUG_LOG", message)
                listener?.onDebugLog(message)

            }
        }
        @JavascriptInterface
        fun DOWNLOAD_COUPON(data: String?) {
            webView.post {
                logEvent("DOWNLOAD_COUPON", data ?: "null")
                listener?.let {


                }
            }
        }
        @JavascriptInterface
        fun NAVIGATION(data: String?) {
            webView.post {
                logEvent("NAVIGATION", data?.let { "'$it'" } ?: "null")
                listener?.let {


                }
            }
        }
        @JavascriptInterface
        fun ON_CAMPAIGN_STATUS_CHANGED(data: String) {
            webView.post {
                logEvent("ON_CAMPAIGN_STATUS_CHANGED", data)
                listener?.let {


                }
            }
        }
        @JavascriptInterface
        fun SET_CONF(data: String) {
            webView.post {
                logEvent("SET_CONF", data)

                // A JSONException from any get call jumps to the catch, which reports failure and
                // returns from the posted block, so onConfigResult(true) runs only when every read
                // succeeded. The first three keys are always required; isReplay and campaignInfo
                // are read only while a listener is set. Example:
                // {"chatInputPlaceholderText":"Hi","chatInputSendText":"Send","chatInputMaxLength":200}
                // passes with no listener but fails with one, because getBoolean("isReplay")
                // throws.
                try {

                    val jsonObject = JSONObject(data)
                    val chatInputPlaceholderText = jsonObject.getString("chatInputPlaceholderText")
                    val chatInputSendText = jsonObject.getString("chatInputSendText")
                    val chatInputMaxLength = jsonObject.getInt("chatInputMaxLength")
                    val isReplay = listener?.let {  jsonObject.getBoolean("isReplay") } ?: false

                    val campaignInfo = listener?.let { jsonObject.getJSONObject("campaignInfo") } ?: JSONObject()

                } catch (e: JSONException){
                    logError(e)

                    listener?.onConfigResult(false)
                    return@post
                }
                listener?.onConfigResult(true)

            }
        }
        @JavascriptInterface
        fun ENTER_PIP() {
            webView.post {
                logEvent("ENTER_PIP")
                listener?.let {


                }
            }
        }
        @JavascriptInterface
        fun DISABLE_SWIPE_DOWN() {
            webView.post {
                logEvent("DISABLE_SWIPE_DOWN")

                // Affects only later flings; no event is sent to the host.
                swipeDownEnabled = false
            }
        }
        @JavascriptInterface
        fun ENABLE_SWIPE_DOWN() {
            webView.post {
                logEvent("ENABLE_SWIPE_DOWN")

                swipeDownEnabled = true
            }
        }
        @JavascriptInterface
        fun SET_USER_NAME(data: String) {
            webView.post {
                logEvent("SET_USER_NAME", data)
                listener?.let {


                }
            }
        }
        @JavascriptInterface
        fun SHOW_NATIVE_DEBUG() {
            webView.post {
                logEvent("SHOW_NATIVE_DEBUG")
                listener?.let {


                }
            }
        }
        @JavascriptInterface
        fun SET_LIVE_STREAM_URL(data: String?) {
            webView.post {
                logEvent("SET_LIVE_STREAM_URL", data?.let { "'$it'" } ?: "null")

                listener?.onLiveStreamUrl(data)
            }
        }

        @JavascriptInterface
        fun SET_VIDEO_MUTE(isMuted: Boolean) {
            webView.post {
                logEvent("SET_VIDEO_MUTE", "isMuted=$isMuted")
                listener?.let {


                }
            }
        }

        @JavascriptInterface
        fun SET_VIDEO_CURRENT_TIME(currentTime: Float) {
            webView.post {
                logEvent( "SET_VIDEO_CURRENT_TIME", currentTime.toString() )
                listener?.let {


                }
            }
        }
        @JavascriptInterface
        fun SET_IS_PLAYING_VIDEO(isPlaying: Boolean) {
            webView.post {
                logEvent( "SET_IS_PLAYING_VIDEO", isPlaying.toString() )
                listener?.let {


                }
            }
        }

        @JavascriptInterface
        fun SET_POSTER_URL(data: String?) {
            webView.post {
                logEvent( "SET_POSTER_URL", data?.let { "'$it'" } ?: "null")

                // Starts its own main-thread coroutine, outside any lifecycle scope, that
                // downloads and decodes off the main thread and then returns to the main thread to
                // deliver the result.
                CoroutineScope(Dispatchers.Main).launch {

                        if (data == null) return@launch

                        val loadedBitmap = withContext(Dispatchers.Default) {
                            var bitmap: Bitmap? = null
                            try {
                                val posterUrl = URL(data)
                                // Only http and https are fetched; a file: URL, for example, has
                                // protocol "file" and yields null, so no callback follows. A
                                // malformed string makes URL throw, and the catch below also turns
                                // that into null.
                                if (posterUrl.protocol != "http" && posterUrl.protocol != "https") {
                                    return@withContext null
                                }
                                val inputStream = posterUrl.openStream()
                                val options = BitmapFactory.Options().apply {
                                    inJustDecodeBounds = false
                                }
                                // use closes the stream even if decoding throws. decodeStream
                                // returns null for data it cannot decode, which also ends with no
                                // callback.
                                val decoded = inputStream.use { BitmapFactory.decodeStream(it, null, options) }

                                decoded?.let {
                                    bitmap = Bitmap.createBitmap(it)
                                }

                            } catch (e: Exception) {
                                logError(e)
                            }
                            bitmap
                        }


                        // A null bitmap returns from the coroutine, so onPosterLoaded only ever
                        // receives a decoded image.
                        listener?.onPosterLoaded(loadedBitmap ?: return@launch)



                }
            }





        }
        @JavascriptInterface
        fun GET_SDK_VERSION():String {
            logEvent( "GET_SDK_VERSION", "1.3.0")
            return "1.3.0"
        }
        @JavascriptInterface
        fun REPLAY(progress: Int, videoDuration:Int) {
            webView.post {
                logEvent( "REPLAY", "$progress, $videoDuration")
                listener?.let {


                }
            }
        }
        @JavascriptInterface
        fun WRITTEN(length: Int) {
            webView.post {
                logEvent( "WRITTEN", length.toString())
                listener?.let {


                }
            }
        }
        @JavascriptInterface
        fun CLOSE() {
            webView.post {

                logEvent( "CLOSE")
                listener?.onClose()
            }
        }
        @JavascriptInterface
        fun PLAY_VIDEO() {
            webView.post {
                logEvent( "PLAY_VIDEO")
                listener?.onPlayVideo()
            }
        }
        @JavascriptInterface
        fun PAUSE_VIDEO() {
            webView.post {
                logEvent( "PAUSE_VIDEO")
                listener?.onPauseVideo()
            }
        }
        @JavascriptInterface
        fun RELOAD_VIDEO() {
            webView.post {
                logEvent( "RELOAD_VIDEO")
                listener?.let {


                }
            }
        }
        @JavascriptInterface
        fun SYSTEM_INIT() {
            webView.post {
                logEvent( "SYSTEM_INIT")
                listener?.onSystemInit()

            }
        }
        @JavascriptInterface
        fun ERROR(errCode: String, errMsg: String) {
            webView.post {

                logEvent( "ERROR", "$errCode, $errMsg")
                listener?.onError(errCode, errMsg)
            }
        }
        @JavascriptInterface
        fun onReceiveIxmerioEvent(value: String?, data: String?) {
            webView.post {

                logEvent( "onReceiveIxmerioEvent", "ixmerioEvent=$value, payload=$data")

                // value is a JSON object with a name and a metadata.type; the type selects one of
                // two paths, and any other type is ignored.
                if (value == null) return@post

                // Parsing and every branch share one try, so malformed JSON or a missing key
                // anywhere is logged and drops the rest of the event.
                try {
                    val item = JSONObject(value)
                    val name = item.getString("name")
                    val metadata = item.getJSONObject("metadata")
                    val type = metadata.get("type")
                    // metadata.get returns Any, and == compares by equals, so only the string
                    // "USER_IMPLEMENTS_CALLBACK" matches. The campaign-join flag is set before the
                    // handler runs, so the handler already sees it, and a null payload becomes an
                    // empty JSONObject.
                    if (type == "USER_IMPLEMENTS_CALLBACK") {
                        if (name== "ON_SUCCESS_CAMPAIGN_JOIN") {
                            IxmeRio.isSuccessCampaignJoin = true
                        }

                        IxmeRio.handler?.onReceivedCommand(context, name, JSONObject((data ?: "{}") ) )

                    }else if (type == "INTERNAL_MESSAGE" || type == "VIDEO_CONTROL") {

                        // These types need a payload; without one, the event is dropped after
                        // logging.
                        data ?: return@post

                        // Names not listed are ignored. Example: value
                        // {"name":"ON_CONFIG_RECEIVED","metadata":{"type":"INTERNAL_MESSAGE"}}
                        // with data {"videoAspectRatio":"16:9"} calls onVideoAspectRatio("16:9").
                        when(name) {

                            "OPEN_DEEPLINK" -> {
                                listener?.let {
                                    val payload = JSONObject(data)
                                    val deepLinkUrl = payload.getString("scheme")
                                }


                            }
                            "PLAY_SOUND" -> {
                                // Parsed before the listener check, so a bad PLAY_SOUND payload is
                                // logged even when no listener is set.
                                val payload = JSONObject(data)
                                listener?.let {
                                    val alias = payload.getString("alias")
                                    val url = payload.getString("url")
                                }



                            }
                            "VIBRATE" -> {
                                listener?.let {
                                    val payload = JSONObject(data)
                                    val type = payload.getString("type")
                                }

                            }
                            "ON_CONFIG_RECEIVED" -> {
                                listener?.let {
                                    val payload = JSONObject(data)
                                    val videoAspectRatio  = payload.getString("videoAspectRatio")
                                    it.onVideoAspectRatio(videoAspectRatio)
                                }



                            }
                            "SET_SOUNDS" -> {
                                listener?.let {
                                    val payload = JSONObject(data)
                                    val sounds  = payload.getJSONArray("sounds")
                                }
                            }

                        }
                    }
                } catch (e:JSONException) {
                    logError(e)
                }



            }
        }
    }

    /**
     * A null URL is ignored rather than loaded. Any other string goes to the inner WebView, which
     * only then requests the page that can call the bridge.
     */
    fun setLandingUrl(url: String?) {
        if (url == null) {
            return
        }

        webView.loadUrl(url)

    }

    /**
     * Replaces any earlier listener, since only one is held; events handled before this call reach
     * nobody.
     */
    fun setListener(listener: Listener) {
        this.listener = listener
    }
}
