/*
 * Runs the full player screen. onCreate registers the activity with IxmeRio, finds the views,
 * builds VideoViewPresenter, wires the web view's clients, gestures and JavaScript bridge, and
 * then loads the page URL from the intent. The page and presenter drive the screen through the
 * VideoViewContract.View methods, and player events come back through playerListener to
 * presenter.webViewCallback. Rotation, call-state and progress reporting run only while they are
 * enabled, and onDestroy stops them and releases the player.
 */
package cloud.ixmerio.sdk

import android.Manifest
import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.InputFilter
import android.util.Rational
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.dpToPx
import cloud.ixmerio.sdk.extension.getDisplayRotation
import cloud.ixmerio.sdk.extension.hideSystemBars
import cloud.ixmerio.sdk.extension.showSystemBars
import cloud.ixmerio.sdk.ui.ChatInputView
import cloud.ixmerio.sdk.ui.IxmeRioWebView
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Wide posters are fitted whole; others fill the view.
 */
internal fun ImageView.setPosterBitmap(bitmap: Bitmap, isWide: Boolean) {
    scaleType = if (isWide) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
    setImageBitmap(bitmap)
}

/**
 * The player screen: the page in a transparent web view over the native player, joined through
 * IxmeRioAppInterface and VideoViewPresenter. Started by IxmeRio.play with the page URL as "url".
 */
internal class VideoViewActivity : AppCompatActivity(), VideoViewContract.View {

    /**
     * Reports the player position to its listener every second while started.
     */
    internal class ProgressTracker(
        private val player: IxmeRioExoPlayer,
        private val listener: PositionListener
    ) : Runnable {
        interface PositionListener {
            fun onPositionChanged(positionMs: Long)
        }

        /**
         * Runs on the main looper, so player reads and listener calls stay on the UI thread.
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Each run reports the position and then posts itself again 1000 ms later, so reports
         * continue until stop removes the pending post.
         */
        override fun run() {
            listener.onPositionChanged(player.getCurrentPosition())
            handler.postDelayed(this, 1000L)
        }

        fun start() {
            // Stopping first means a second start does not leave two chains running, which would
            // report twice a second.
            stop()
            handler.post(this)
        }

        fun stop() {
            handler.removeCallbacks(this)
        }
    }

    /**
     * The lateinit views and the presenter exist only after onCreate; touching them earlier
     * throws.
     */
    internal lateinit var presenter: VideoViewPresenter
    internal lateinit var playerView: IxmeRioExoPlayer
    internal lateinit var errorImageView: ImageView
    internal lateinit var webView: IxmeRioWebView
    internal lateinit var progressBar: ProgressBar
    internal lateinit var imageProgress: ImageView
    internal lateinit var animationDrawable: AnimationDrawable
    internal val pageLoaded get() = presenter.isLoaded

    internal var currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    internal var appliedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    /**
     * The argument is ignored. The work runs in lifecycleScope, so it is cancelled once the
     * activity is destroyed.
     */
    internal val requestedOrientationTask: (Any?) -> Unit = {
        lifecycleScope.launch { requestSensorOrientation() }
    }

    private lateinit var chatInputDialog: ChatInputDialog
    private lateinit var progressTracker: ProgressTracker
    /**
     * Lazy, so it is created in onCreate only when permission is granted, or else by the
     * unregister call in onDestroy.
     */
    private val callStateListener by lazy { CallStateListener(this) }
    private val telephonyManager by lazy { getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
    /**
     * True while a share flow runs; it is handed to the flow, which holds it for that time.
     */
    private val sharing = AtomicBoolean(false)
    /**
     * This is the last ratio from setVideoRatio, used for picture-in-picture. While it is null, no
     * aspect ratio is set.
     */
    private var videoRatio: String? = null

    private val orientationListener by lazy {
        object : OrientationEventListener(this) {
            override fun onOrientationChanged(degrees: Int) {
                // ORIENTATION_UNKNOWN is reported when the device lies flat; it is ignored so the
                // current orientation stays.
                if (degrees == ORIENTATION_UNKNOWN) return
                // Each sensor event creates and invokes a RotationTask. For example, 90° gives
                // reverse landscape and 270° gives landscape, while 0–59, 121–239 and 301–359,
                // including upside down at 180°, all give portrait.
                RotationTask(this@VideoViewActivity, when (degrees) {
                    in 60..120 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    in 240..300 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }).invoke()
            }
        }
    }

    /**
     * Attached in preparePlayer; each callback forwards player events to the presenter or the
     * page.
     */
    private val playerListener = object : IxmeRioExoPlayer.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            presenter.webViewCallback.setPlayingVideo(isPlaying)
            // Progress is reported only while the player is actually playing.
            if (isPlaying) progressTracker.start() else progressTracker.stop()
        }

        override fun onMetadata(metadata: JSONObject?) {
            // Null metadata is dropped; otherwise the page gets it as JSON text.
            metadata?.let { presenter.webViewCallback.notifyVideoMetadataUpdated(it.toString()) }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason) {}

        override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
            presenter.playerState = state
            if (state == IxmeRioExoPlayer.State.STATE_READY) {
                progressBar.visibility = View.GONE
                // The duration is sent in seconds: 90500 ms becomes 90.5.
                presenter.webViewCallback.notifyVideoDurationChanged(playerView.getDuration() / 1000f)
            }
        }

        override fun onPlayerError(error: IxmeRioExoPlayer.IxmeRioException) {
            // The coroutine is tied to the activity, so no error poster is drawn after
            // destruction.
            lifecycleScope.launch { showPlayerErrorPoster() }
        }

        override fun onRenderedFirstFrame() {}

        override fun onSurfaceSizeChanged(width: Int, height: Int) {}

        override fun onVideoSizeChanged(width: Int, height: Int) {}
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered first, so IxmeRio.close can finish this screen from onCreate onward.
        IxmeRio.player = WeakReference(this)
        // Every lifecycle event is copied into playerStatus by matching its name to
        // PlayerLifecycle.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            IxmeRio.playerStatus = IxmeRio.playerStatus.copy(playerLifecycle = IxmeRio.PlayerLifecycle.valueOf(event.name))
        })
        // FLAG_SECURE blocks screenshots and shows the window blank in screen recordings.
        if (!IxmeRio.isPlayerScreenCaptureEnabled()) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_video_view_ixmerio)
        playerView = findViewById(R.id.playerView)
        errorImageView = findViewById(R.id.errorImageView)
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        imageProgress = findViewById(R.id.imageProgress)
        // Only an animation-list resource casts here. When the setting is 0, animationDrawable
        // stays uninitialized, so code that uses it must check the setting first.
        if (IxmeRio.animationImageDrawable != 0) {
            imageProgress.setImageResource(IxmeRio.animationImageDrawable)
            animationDrawable = imageProgress.drawable as AnimationDrawable
        }

        // The presenter is built after the views because it takes the web view.
        presenter = VideoViewPresenter(this, this, webView)
        progressTracker = ProgressTracker(playerView, DurationPositionListener(this))
        playerView.setOnAudioFocusChangeListener(object : IxmeRioExoPlayer.OnAudioFocusChangeListener {
            override fun onGain() = presenter.handleAudioGain()
            override fun onLoss() = presenter.handleAudioLoss()
        })
        chatInputDialog = ChatInputDialog(this, VideoViewChatInputListener(this))
        // Dismissing the native dialog, by any means, tells the page to hide its chat input.
        chatInputDialog.setOnDismissListener { presenter.webViewCallback.hideChatInput() }

        webView.setBackgroundColor(Color.TRANSPARENT)
        // JavaScript runs the page and its bridge, DOM storage keeps page state, and media may
        // start without a tap.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        webView.webViewClient = VideoViewWebViewClient(this)
        webView.webChromeClient = VideoViewChromeClient(this)
        webView.setOnPinchInOutListener(PinchResizeListener(this, webView))
        webView.onSwipeDown = SwipePipAction(this)
        // JavaScript interfaces take effect on the next load, so this must come before loadUrl for
        // the page to see the bridge on its first load.
        webView.addJavascriptInterface(IxmeRioAppInterface(webView, presenter), "IxmeRioAppInterface")
        findViewById<View>(android.R.id.content).startAnimation(
            AnimationUtils.loadAnimation(this, android.R.anim.fade_in).apply {
                setAnimationListener(WebViewAnimationListener(this@VideoViewActivity))
            }
        )

        // Without READ_PHONE_STATE, call-state changes are never received.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            @Suppress("DEPRECATION")
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
        // A missing "url" extra loads an empty string.
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onDestroy() {
        @Suppress("DEPRECATION")
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE)
        orientationListener.disable()
        progressTracker.stop()
        // The dialog is dismissed so its window does not outlive the activity.
        chatInputDialog.dismiss()
        // Audio focus is released before the player itself.
        playerView.releaseAudio()
        playerView.releasePlayer()
        // A newer player screen that registered after this one keeps its registration.
        if (IxmeRio.player?.get() == this) IxmeRio.player = null
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        IxmeRio.playerStatus = IxmeRio.playerStatus.copy(isPipMode = isInPictureInPictureMode)
        // The page is told so it can adapt its layout to the picture-in-picture window.
        presenter.webViewCallback.notifyPipModeChanged(isInPictureInPictureMode)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Insets change with rotation and window changes, so the page gets fresh margins.
        sendSafeAreaMargin()
    }

    internal fun applyOrientation(orientation: Int) {
        requestedOrientation = orientation
    }

    override fun changeOrientation(orientation: String) {
        // Only the exact string "LANDSCAPE" picks sensor landscape; any other value, lowercase
        // included, gives portrait.
        applyOrientation(
            if (orientation == "LANDSCAPE") ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        )
    }

    override fun callPictureInPicture() {
        // Below API 26 picture-in-picture is unavailable and the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(pictureInPictureParams())
        }
    }

    internal fun onShareSheetShown() {
        IxmeRio.log("share_sheet", IxmeRioLog.Feature.SHOW)
    }

    private fun pictureInPictureParams() = PictureInPictureParams.Builder().apply {
        // Rational.parseRational accepts forms like "16:9" and throws NumberFormatException for
        // text it cannot read.
        videoRatio?.let { setAspectRatio(Rational.parseRational(it)) }
    }.build()

    override fun preparePlayer(url: String) {
        playerView.initializePlayer()
        playerView.addListener(playerListener)
        playerView.prepareVideo(url)
    }

    override fun playVideo() = playerView.playVideo()

    override fun pauseVideo() = playerView.pauseVideo()

    override fun isPlaying() = playerView.isPlaying()

    override fun seekTo(ms: Long) = playerView.seekTo(ms)

    /**
     * Muting sets the volume to 0 and unmuting sets it back to 1, without pausing.
     */
    override fun setMuted(muted: Boolean) = playerView.setVolume(if (muted) 0f else 1f)

    override fun gainAudio() = playerView.gainAudio()

    override fun showPoster(bitmap: Bitmap?, show: Boolean) {
        // With a null bitmap the old image is kept but hidden, because the view shows only when
        // show is true and a bitmap was given.
        bitmap?.let { errorImageView.setPosterBitmap(it, presenter.isWideVideo()) }
        errorImageView.visibility = if (show && bitmap != null) View.VISIBLE else View.GONE
    }

    override fun stopVideo() = playerView.stopVideo(false)

    override fun showReloadButton() = presenter.webViewCallback.notifyReloadButton(true)

    override fun showPlayer() {
        playerView.visibility = View.VISIBLE
        errorImageView.visibility = View.GONE
    }

    override fun releasePlayer() = playerView.releasePlayer()

    override fun hideChatInput() = chatInputDialog.dismiss()

    override fun showChatInput() = chatInputDialog.show()

    override fun setChatInputTexts(hint: String, sendText: String, maxLength: Int) {
        chatInputDialog.findViewById<ChatInputView>(R.id.inputView).apply {
            etChat.hint = hint
            // This replaces any earlier filters on the field with a single length limit.
            etChat.filters = arrayOf(InputFilter.LengthFilter(maxLength))
            btSend.text = sendText
        }
    }

    override fun close() = finish()

    /**
     * One share at a time: the app's own intent when the handler gives one, else the share sheet.
     */
    override fun share(url: String) {
        // While a share is running, any further call returns at once.
        if (!sharing.compareAndSet(false, true)) return
        // The handler is asked synchronously, before the coroutine starts.
        val intent = IxmeRio.handler?.shareIntent(this, url)
        lifecycleScope.launch {
            if (intent != null) {
                shareIntentFlow(sharing, this@VideoViewActivity, intent)
            } else {
                shareSheetFlow(sharing, this@VideoViewActivity, url)
            }
        }
    }

    override fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    override fun enableRotation() = orientationListener.enable()

    override fun lockPortrait() {
        // The sensor listener is disabled first, so a tilt cannot undo the portrait lock.
        orientationListener.disable()
        changeOrientation("PORTRAIT")
    }

    override fun hidePoster() {
        errorImageView.visibility = View.GONE
    }

    override fun setVideoRatio(ratio: String, isWide: Boolean) {
        videoRatio = ratio
        // The ratio goes in ConstraintLayout's dimensionRatio form, such as "16:9", and is also
        // kept for picture-in-picture.
        playerView.layoutParams = (playerView.layoutParams as ConstraintLayout.LayoutParams).apply {
            dimensionRatio = ratio
        }
        // Pinch resizing is allowed only for wide video.
        webView.canPinchInOut = isWide
    }

    override fun updatePictureInPictureParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setPictureInPictureParams(pictureInPictureParams())
        }
    }

    override fun sendSafeAreaMargin() {
        val insets = ViewCompat.getRootWindowInsets(window.decorView)
            ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        val density = resources.displayMetrics.density
        // Insets are turned from pixels into dp and truncated, so 63 px at density 2.625 becomes
        // 24. Missing insets are sent as 0, along with the display rotation.
        presenter.setSafeAreaMargin(
            ((insets?.left ?: 0) / density).toInt(),
            ((insets?.top ?: 0) / density).toInt(),
            ((insets?.right ?: 0) / density).toInt(),
            ((insets?.bottom ?: 0) / density).toInt(),
            getDisplayRotation()
        )
    }

    override fun setChatListMarginBottom(bottomMargin: Int) = presenter.webViewCallback.setChatListMarginBottom(bottomMargin)

    /**
     * Expanding hides the system bars; collapsing shows them again.
     */
    override fun setVideoExpanded(expanded: Boolean) = if (expanded) hideSystemBars() else showSystemBars()

    override fun setVideoBounds(x: Int, y: Int, width: Int, height: Int) {
        // The page's dp values are turned into pixels. Zero biases place the view by its left and
        // top margins, and clearing dimensionRatio lets the explicit width and height apply
        // instead of the ratio.
        playerView.layoutParams = (playerView.layoutParams as ConstraintLayout.LayoutParams).apply {
            this.width = width.dpToPx(this@VideoViewActivity).toInt()
            this.height = height.dpToPx(this@VideoViewActivity).toInt()
            leftMargin = x.dpToPx(this@VideoViewActivity).toInt()
            topMargin = y.dpToPx(this@VideoViewActivity).toInt()
            horizontalBias = 0f
            verticalBias = 0f
            dimensionRatio = null
        }
    }
}
