/*
 * Stacks a poster, a native player and a transparent preview page in one layout, and lets the page
 * drive them. The page's callbacks arrive in pageListener, which sets the poster, starts or stops
 * the muted stream, and passes close and aspect-ratio events to the listeners the host registered.
 * The host calls start to load the page and can tie pause, resume and release to a lifecycle with
 * setLifecycleObserver.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.logDebug

/**
 * The campaign's preview: its stream plays muted under the transparent preview page, with the
 * poster beneath until the first frame covers it. It takes its children's touches, so it is
 * tapped and dragged as one unit.
 */
class IxmeRioPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Called when the page asks to close; the view passes itself so one listener can serve several
     * previews.
     */
    interface OnCloseListener {
        fun onClosed(view: IxmeRioPreview)
    }

    /**
     * Receives the ratio string exactly as the page sends it.
     */
    interface OnDimensionRatioListener {
        fun onRatio(ratio: String)
    }

    /**
     * Property initializers and init blocks run in declaration order, so this inflate must stay
     * above the findViewById properties below, or they would find no children.
     */
    init {
        inflate(context, R.layout.view_preview_ixmerio, this)
    }

    private val posterView: ImageView = findViewById(R.id.posterView)
    private val playerView: IxmeRioExoPlayer = findViewById(R.id.playerView)
    private val webView: IxmeRioPlayerWebView = findViewById(R.id.previewWebView)
    /**
     * Each setter replaces the previous listener; with none set, the matching page event is
     * dropped.
     */
    private var closeListener: OnCloseListener? = null
    private var ratioListener: OnDimensionRatioListener? = null

    private val pageListener = object : IxmeRioPlayerWebView.Listener() {
        override fun onPosterLoaded(bitmap: Bitmap) = posterView.setImageBitmap(bitmap)

        override fun onLiveStreamUrl(url: String?) {
            // A null or empty URL stops playback and returns without preparing anything.
            if (url.isNullOrEmpty()) return playerView.stopVideo(false)
            playerView.initializePlayer()
            // Volume is zeroed before prepare and play, so the stream never plays aloud.
            playerView.setVolume(0f)
            playerView.prepareVideo(url)
            playerView.playVideo()
        }

        override fun onPlayVideo() = play()
        override fun onPauseVideo() = pause()
        override fun onDebugLog(message: String) = logDebug(message)
        override fun onConfigResult(isSuccess: Boolean) = logDebug("preview config result=$isSuccess")
        override fun onClose() {
            closeListener?.onClosed(this@IxmeRioPreview)
        }

        override fun onPageFinished() {}
        override fun onError(code: String, message: String) = logDebug("preview error $code, $message")
        override fun onProgressChanged(progress: Int) {}
        override fun onSystemInit() {}
        override fun onVideoAspectRatio(ratio: String) {
            ratioListener?.onRatio(ratio)
        }
    }

    /**
     * This block must stay below pageListener's declaration; placed above it, pageListener would
     * still be null when handed to the web view.
     */
    init {
        // A transparent background lets the player and poster beneath show through the page.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.setListener(pageListener)
    }

    /**
     * Loads the preview page for the keys; nothing loads before IxmeRio.init.
     */
    fun start(accessKey: String, campaignKey: String) {
        webView.setLandingUrl(IxmeRio.pageUrl(context, "preview", accessKey, campaignKey))
    }

    fun play() = playerView.playVideo()

    fun pause() = playerView.pauseVideo()

    fun release() = playerView.releasePlayer()

    /**
     * Pauses, resumes and releases with the owner's lifecycle.
     */
    fun setLifecycleObserver(owner: LifecycleOwner) {
        // Each call adds another observer, so calling it twice makes every event act twice.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> pause()
                Lifecycle.Event.ON_RESUME -> play()
                Lifecycle.Event.ON_DESTROY -> release()
                else -> {}
            }
        })
    }

    fun setOnCloseListener(listener: OnCloseListener) {
        closeListener = listener
    }

    fun setOnDimensionRatioListener(listener: OnDimensionRatioListener) {
        ratioListener = listener
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?) = true
}
