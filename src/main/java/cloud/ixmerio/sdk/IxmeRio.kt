/*
 * Keeps the SDK's shared state in one singleton: the keys set by init, the app's handler and user,
 * and the playback options the player screen reads. play builds the player page URL through
 * pageUrl, adding the user's query parameters, and starts VideoViewActivity with it. startPreview
 * binds IxmeRioPreviewService and connects its tap and close callbacks back to play. The running
 * player screen registers itself in player and keeps playerStatus up to date, and close finishes
 * that screen. init must come before play or startPreview; without it pageUrl logs the missing
 * value and nothing starts.
 */
package cloud.ixmerio.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Typeface
import android.net.Uri
import android.os.IBinder
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.logDebug
import cloud.ixmerio.sdk.extension.logEmptyValue
import cloud.ixmerio.sdk.extension.logNullValue
import java.lang.ref.WeakReference

/**
 * Entry point for the app: set up with init, then open the player screen with play or a floating
 * preview with startPreview.
 */
object IxmeRio {
    enum class ActionType { CLOSE, PIP, KEEP }

    enum class CouponPopupStatus { KEEP, HIDE, SHOW }

    enum class CouponPopupResultAlertType { ALERT, TOAST }

    // Named after the lifecycle events the player screen last went through.
    enum class PlayerLifecycle { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY }

    internal var accessKey: String? = null
    /**
     * Stored with its trailing slashes trimmed, so "$baseUrl/$page" has exactly one separator:
     * "a/b//" is stored as "a/b" and gives "a/b/player".
     */
    private var baseUrl: String? = null
    /**
     * This is the key of the last play call that produced a URL, and log reports it. It stays null
     * until then, and a play call that fails keeps the previous key.
     */
    private var campaignKey: String? = null

    /**
     * While this is null, navigation, downloadCoupon and customAction do nothing.
     */
    var handler: IxmeRioHandler? = null
    /**
     * Its convertQueryParameters pairs are appended to the player URL in play.
     */
    var user: IxmeRioUser? = null
    var isSuccessCampaignJoin = false
    var chatViewInputBoxTypeface: Typeface? = null
    var chatViewSendButtonTypeface: Typeface? = null

    /**
     * An animation-list drawable shown while the page loads; 0 shows the progress bar instead.
     */
    var animationImageDrawable = 0

    private var muteWhenPlayStart = false
    private var autoResumeVideoOnCallEnded = false
    /**
     * False by default, so VideoViewActivity sets FLAG_SECURE on its window unless the app turns
     * this on.
     */
    private var playerScreenCaptureEnabled = false
    private var nextActionOnHandleNavigation: ActionType? = null
    private var onAudioFocusListener: IxmeRioExoPlayer.OnAudioFocusChangeListener? = null

    /**
     * The reference is weak, so this object does not keep a finished activity alive.
     * VideoViewActivity sets it in onCreate and clears it in onDestroy only if it still points at
     * that activity.
     */
    internal var player: WeakReference<VideoViewActivity>? = null
    /**
     * VideoViewActivity replaces this with a copy on every lifecycle event and picture-in-picture
     * change.
     */
    internal var playerStatus = IxmeRioPlayerStatus(false, null)

    /**
     * A second call replaces both keys; it does not merge them.
     */
    fun init(accessKey: String, baseUrl: String) {
        this.accessKey = accessKey
        this.baseUrl = baseUrl.trimEnd('/')
    }

    fun isMuteWhenPlayStart() = muteWhenPlayStart
    fun setMuteWhenPlayStart(mute: Boolean) { muteWhenPlayStart = mute }
    fun isAutoResumeVideoOnCallEnded() = autoResumeVideoOnCallEnded
    fun setAutoResumeVideoOnCallEnded(autoResume: Boolean) { autoResumeVideoOnCallEnded = autoResume }
    fun isPlayerScreenCaptureEnabled() = playerScreenCaptureEnabled
    fun setPlayerScreenCaptureEnabled(enabled: Boolean) { playerScreenCaptureEnabled = enabled }
    fun getNextActionOnHandleNavigation() = nextActionOnHandleNavigation
    fun setNextActionOnHandleNavigation(action: ActionType?) { nextActionOnHandleNavigation = action }
    fun getOnAudioFocusListener() = onAudioFocusListener
    fun setOnAudioFocusListener(listener: IxmeRioExoPlayer.OnAudioFocusChangeListener?) { onAudioFocusListener = listener }
    fun getPlayerStatus() = playerStatus

    /**
     * The page URL for the keys, or null (logged) before init.
     */
    internal fun pageUrl(context: Context, page: String, accessKey: String?, campaignKey: String): String? {
        // The checks run in order: a missing baseUrl is logged and returns first, then a missing
        // accessKey. With base "b", page "player", access key "A" and campaign key "C", the result
        // is "b/player?ak=A&ck=C", with the values URL-encoded by Uri.Builder.
        val baseUrl = baseUrl ?: return null.also { context.logNullValue("baseUrl") }
        accessKey ?: return null.also { context.logNullValue("accessKey") }
        return Uri.parse("$baseUrl/$page").buildUpon()
            .appendQueryParameter("ak", accessKey)
            .appendQueryParameter("ck", campaignKey)
            .toString()
    }

    fun play(context: Context, campaignKey: String) {
        if (campaignKey.isEmpty()) return context.logEmptyValue("campaignKey")
        // If pageUrl returns null, this returns before campaignKey changes or any activity starts.
        val url = Uri.parse(pageUrl(context, "player", accessKey, campaignKey) ?: return).buildUpon()
        // appendQueryParameter adds parameters and never replaces them, so a user key named "ak"
        // or "ck" gives a second value after the SDK's own.
        user?.convertQueryParameters()?.forEach { (key, value) -> url.appendQueryParameter(key, value) }
        this.campaignKey = campaignKey
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the preview
        // service on a tap, start the screen.
        context.startActivity(
            Intent(context, VideoViewActivity::class.java)
                .putExtra("url", url.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Shows the campaign's preview in a floating window. A tap opens the player and closes the
     * preview; a close unbinds the service, which removes the window.
     */
    fun startPreview(context: Context, campaignKey: String) {
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // A binder that is not a PreviewBinder leaves the binding in place with no
                // listener attached.
                val service = (binder as? IxmeRioPreviewService.PreviewBinder)?.service ?: return
                // The listener is cleared before the unbind, so no callback reaches this
                // connection after the window is gone.
                val close = {
                    service.listener = null
                    context.unbindService(this)
                }
                // The key that plays is the one the service reports with the tap, together with
                // the context it supplies.
                service.listener = IxmeRioPreviewService.PreviewTouchListener({ clickContext, clickedKey ->
                    play(clickContext, clickedKey)
                    close()
                }, close)
            }

            // An unexpected disconnect does nothing here; the listener set above stays on the old
            // service object.
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        // BIND_AUTO_CREATE creates the service if it is not running, and the campaign key travels
        // as the "ck" extra.
        context.bindService(
            Intent(context, IxmeRioPreviewService::class.java).putExtra("ck", campaignKey),
            connection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * This does nothing when no screen is registered or the activity has already been collected.
     */
    fun close() {
        player?.get()?.finish()
    }

    fun navigation(uri: String) {
        handler?.navigation(uri)
    }

    fun navigation(context: Context, uri: String) {
        handler?.navigation(context, uri)
    }

    fun downloadCoupon(context: Context, couponId: String, callback: IxmeRioHandlerCallback) {
        handler?.downloadCoupon(context, couponId, callback)
    }

    fun customAction(context: Context, id: String, type: String, payload: String, callback: IxmeRioHandlerCallback) {
        handler?.customAction(context, id, type, payload, callback)
    }

    /**
     * The entry carries the current campaignKey, which is null before any successful play, and is
     * written through logDebug as JSON text.
     */
    fun log(name: String, feature: IxmeRioLog.Feature) {
        logDebug(IxmeRioLog.Data(name, feature.text, campaignKey, null).toJSONObject().toString())
    }
}
