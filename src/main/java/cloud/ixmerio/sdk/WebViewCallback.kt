/*
 * Sends app-side events into the page shown in an IxmeRio web view by building a
 * `window.__receiveAppEvent(...)` call, with an event name and an optional payload, and running it
 * through `evaluateJavascript`. Each public method builds its script string, hands it to the web
 * view, and routes the asynchronous result to a private companion handler. Coupon and
 * custom-action results are serialized with `JSONObject`, while the other payloads are spliced
 * directly into the script text. Android's `WebView.evaluateJavascript` must be called on the UI
 * thread, so every method here is meant to run there.
 */
package cloud.ixmerio.sdk

import android.webkit.WebView
import androidx.annotation.MainThread
import cloud.ixmerio.sdk.extension.logDebug
import cloud.ixmerio.sdk.extension.logError
import cloud.ixmerio.sdk.ui.IxmeRioWebView
import org.json.JSONObject

/**
 * The web view may be null; every method then still builds its script but sends nothing, and no
 * result handler runs, so nothing is logged.
 */
internal class WebViewCallback (@JvmField val webView: IxmeRioWebView?) {

    fun hideChatInput() {
        // No payload follows the event name, so the page receives only `HIDDEN_CHAT_INPUT`.
        val script = "window.__receiveAppEvent('HIDDEN_CHAT_INPUT');"
        webView?.evaluateJavascript(script, {
            onHiddenChatInputResult(script, it)
        })
    }

    fun notifyVideoDurationChanged(duration: Float) {
        // The Float is inserted through its string form, e.g. 12.5 gives
        // `window.__receiveAppEvent('ON_VIDEO_DURATION_CHANGED', 12.5);`.
        val script = "window.__receiveAppEvent('ON_VIDEO_DURATION_CHANGED', $duration);"
        webView?.evaluateJavascript(script, { result ->
            onVideoDurationResult(script, result)
        })
    }

    fun setChatListMarginBottom(bottomMargin: Int) {
        // The margin becomes a CSS pixel string inside an object literal, e.g. 48 gives `{value:
        // '48px'}`.
        val script = "window.__receiveAppEvent('SET_CHAT_LIST_MARGIN_BOTTOM', {value: '${bottomMargin}px'});"
        webView?.evaluateJavascript(script, {
            onChatListMarginResult(script, it)
        })
    }

    fun completeCustomAction(id: String) {
        // The id is wrapped in single quotes, so the page receives it as a JavaScript string
        // rather than a number or an object.
        val script =
            "window.__receiveAppEvent('COMPLETE_CUSTOM_ACTION', '$id');"
        webView?.evaluateJavascript(script) {
            onCompleteCustomActionResult(script, it)
        }

    }

    /**
     * Enum arguments are turned into their constant names here, so the page only ever sees plain
     * strings. A null message or alertType leaves that key out entirely.
     */
    fun sendDownloadCouponResult(couponId: String, success: Boolean, message: String?, couponStatus: IxmeRio.CouponPopupStatus, alertType: IxmeRio.CouponPopupResultAlertType?) {
        val json = JSONObject().apply {
            // If a `put` throws, the error is logged and the object keeps only the keys added
            // before the failure; the script is still sent with that partial object.
            try {
                this.put("coupon", couponId)
                this.put("success", success)
                // This `when` is exhaustive over the enum, so adding a new `CouponPopupStatus`
                // constant requires a new branch here and in `sendCustomActionResult`.
                this.put("couponStatus", when(couponStatus) {
                    IxmeRio.CouponPopupStatus.KEEP -> "KEEP"
                    IxmeRio.CouponPopupStatus.HIDE -> "HIDE"
                    IxmeRio.CouponPopupStatus.SHOW -> "SHOW"
                })
                // The key is omitted instead of written as JSON null, so the page must treat a
                // missing "message" as "no message".
                message?.let {
                    this.put("message", it)
                }
                alertType?.let {
                    this.put("alertType", when (alertType) {
                        IxmeRio.CouponPopupResultAlertType.ALERT -> "ALERT"
                        IxmeRio.CouponPopupResultAlertType.TOAST -> "TOAST"
                    })
                }
            }catch (e: Exception) {
                logError(e)
            }
        }
        // String interpolation calls `JSONObject.toString()`, which yields an object literal such
        // as `{"coupon":"c1","success":true,"couponStatus":"KEEP"}` placed directly as the second
        // argument.
        val script = "window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', $json);"
        webView?.evaluateJavascript(script) {
            onDownloadCouponResult(script, it)
        }
    }

    /**
     * This is the string-typed variant: all five keys are always present, and the status and alert
     * values are passed through as given, with no mapping from the enums.
     */
    @MainThread
    internal fun sendDownloadCouponResultWithType(couponId: String, success: Boolean, message: String, couponStatus: String, alertType: String) {
        val json = JSONObject().apply {
            try {
                this.put("coupon", couponId)
                this.put("success", success)
                this.put("message", message)
                this.put("couponStatus", couponStatus)
                this.put("alertType", alertType)
            }catch (e: Exception) {
                logError(e)
            }
        }
        val script = "window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', $json);"
        webView?.evaluateJavascript(script) {
            onDownloadCouponStringResult(script, it)
        }
    }

    fun notifyPipModeChanged(isPip: Boolean) {
        // Kotlin prints a Boolean as `true` or `false`, which the page reads as a JavaScript
        // boolean literal.
        val script = "window.__receiveAppEvent('ON_PIP_MODE_CHANGED', $isPip);"
        webView?.evaluateJavascript(script) {
            onPipModeResult(script, it)
        }
    }

    fun notifyVideoInitialized() {
        val script = "window.__receiveAppEvent('VIDEO_INITIALIZED');"
        webView?.evaluateJavascript(script) {
            onVideoInitializedResult(script, it)
        }
    }

    fun notifyVideoTimeUpdated(currentTime: Float) {
        // The result handler for time updates takes no script and logs nothing, unlike most other
        // events.
        val script = "window.__receiveAppEvent('ON_VIDEO_TIME_UPDATED', $currentTime);"
        webView?.evaluateJavascript(script) {
            onVideoTimeUpdatedResult(it)
        }
    }

    fun completeDownloadCoupon(couponId: String) {
        // Like `completeCustomAction`, the id is sent as a single-quoted JavaScript string.
        val script =
            "window.__receiveAppEvent('COMPLETE_DOWNLOAD_COUPON', '$couponId');"
        webView?.evaluateJavascript(script) {
            onCompleteDownloadCouponResult(script, it)
        }
    }

    /**
     * This builds the same payload shape as `sendDownloadCouponResult`, but the identifier goes
     * under "id" instead of "coupon" and the event is `CUSTOM_ACTION_RESULT`.
     */
    fun sendCustomActionResult(id: String, success: Boolean, message: String?, couponStatus: IxmeRio.CouponPopupStatus, alertType: IxmeRio.CouponPopupResultAlertType?) {
        val json = JSONObject().apply {
            try {
                this.put("id", id)
                this.put("success", success)
                this.put("couponStatus", when(couponStatus) {
                    IxmeRio.CouponPopupStatus.KEEP -> "KEEP"
                    IxmeRio.CouponPopupStatus.HIDE -> "HIDE"
                    IxmeRio.CouponPopupStatus.SHOW -> "SHOW"
                })
                message?.let {
                    this.put("message", it)
                }
                alertType?.let {
                    this.put("alertType", when (alertType) {
                        IxmeRio.CouponPopupResultAlertType.ALERT -> "ALERT"
                        IxmeRio.CouponPopupResultAlertType.TOAST -> "TOAST"
                    })
                }
            }catch (e: Exception) {
                logError(e)
            }
        }
        val script = "window.__receiveAppEvent('CUSTOM_ACTION_RESULT', $json);"
        webView?.evaluateJavascript(script) {
            onCustomActionResult(script, it)
        }
    }

    /**
     * This is the string-typed counterpart of `sendCustomActionResult`; every key is always
     * written, with the values passed through as given.
     */
    @MainThread
    internal fun sendCustomActionResultWithType(id: String, success: Boolean, message: String, couponStatus: String, alertType: String) {
        val json = JSONObject().apply {
            try {
                this.put("id", id)
                this.put("success", success)
                this.put("message", message)
                this.put("couponStatus", couponStatus)
                this.put("alertType", alertType)
            } catch (e: Exception) {
                logError(e)
            }
        }

        val script = "window.__receiveAppEvent('CUSTOM_ACTION_RESULT', $json);"
        webView?.evaluateJavascript(script) {
            onCustomActionStringResult(script, it)
        }
    }

    fun notifyReloadButton(show: Boolean) {
        // The flag tells the page whether to show the reload button, as a boolean literal.
        val script = "window.__receiveAppEvent('RELOAD_BTN', $show);"
        webView?.evaluateJavascript(script) {
            onReloadButtonResult(script, it)
        }
    }

    fun notifyVideoMetadataUpdated(videoMetadataJson: String) {
        // The metadata text is inserted verbatim, so it must already be a valid JavaScript
        // expression such as a JSON object. Otherwise the script fails to parse and the page
        // receives no event.
        val script = "window.__receiveAppEvent('ON_VIDEO_METADATA_UPDATED', $videoMetadataJson);"
        webView?.evaluateJavascript(script) {
            onVideoMetadataResult(it)
        }
    }

    fun setPlayingVideo(isPlaying: Boolean) {
        val script = "window.__receiveAppEvent('SET_IS_PLAYING_VIDEO', $isPlaying);"
        webView?.evaluateJavascript(script) {
            onPlayingVideoResult(script, it)
        }
    }

    fun setVideoMute(mute: Boolean) {
        val script = "window.__receiveAppEvent('SET_VIDEO_MUTE', $mute);"
        webView?.evaluateJavascript(script) {
            onVideoMuteResult(script, it)
        }
    }

    fun sendCommandMessage(messageJson: String) {
        // As with metadata, `messageJson` is spliced in raw and must be valid JSON text for the
        // call to reach the page.
        val script = "window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $messageJson);"
        webView?.evaluateJavascript(script) {
            onCommandMessageResult(script, it)
        }
    }

    fun write(dataJson: String) {
        // `dataJson` is inserted verbatim as the payload of the `WRITE` event, with the same
        // requirement of valid JSON text.
        val script = "window.__receiveAppEvent('WRITE', $dataJson);"
        webView?.evaluateJavascript(script) {
            onWriteResult(script, it)
        }
    }

    /**
     * Most handlers log the script that was sent and ignore the value `evaluateJavascript`
     * returns. The time-update and metadata handlers log nothing at all.
     */
    companion object {
        @JvmStatic
        private fun onWriteResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onCompleteCustomActionResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onHiddenChatInputResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onDownloadCouponResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onDownloadCouponStringResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onCompleteDownloadCouponResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onPipModeResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onVideoInitializedResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onVideoMuteResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onPlayingVideoResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onReloadButtonResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onCustomActionResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onCustomActionStringResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onCommandMessageResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onVideoDurationResult(script: String, result: String?) {
            logDebug(script)
        }

        @JvmStatic
        private fun onChatListMarginResult(script: String, result: String?) {
            logDebug(script)
        }

        /**
         * This handler accepts the result only to satisfy the callback and does nothing with it.
         */
        @JvmStatic
        private fun onVideoTimeUpdatedResult(result: String?) {
            // no need to log
        }

        /**
         * Like the time-update handler, this one discards the result without logging.
         */
        @JvmStatic
        private fun onVideoMetadataResult(result: String?) {
            // no need to log
        }

    }
}
