/*
 * Wraps an ExoPlayer in a ConstraintLayout that inflates its own StyledPlayerView. A host creates
 * the view, calls initializePlayer, then prepareVideo and playVideo, and finally releasePlayer or
 * stopVideo(true). The player field is the shared state: every playback call goes through player?,
 * so before initializePlayer or after release those calls do nothing and getters return -1, null
 * or false. Media loads through one OkHttp-backed data source with a retry-forever error policy.
 * ExoPlayer events are translated into the nested Listener, State and PlayWhenReadyChangeReason
 * types, while audio focus is handled separately by gainAudio and releaseAudio.
 */
package cloud.ixmerio.sdk.exoplayer

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.exoplayer.util.configureStetho
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.id3.BinaryFrame
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.video.VideoSize
import okhttp3.OkHttpClient
import org.json.JSONObject

class IxmeRioExoPlayer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Receives focus changes for the request made by gainAudio; three loss codes collapse to
     * onLoss and three gain codes to onGain.
     */
    interface OnAudioFocusChangeListener {
        fun onGain()

        fun onLoss()
    }

    /**
     * Inflating with this as root attaches the layout to this view, and the returned View is the
     * root that playerView searches.
     */
    private val view: View by lazy {
        inflate(context, R.layout.ixmerio_player, this)
    }

    private val playerView: StyledPlayerView by lazy {
        view.findViewById<StyledPlayerView>(R.id.ixmeRioExoPlayerView)
    }

    /**
     * Reading playerView here forces the lazy layout inflation during construction.
     */
    init {
        // A transparent shutter lets whatever is behind the layout show through before the first
        // frame is drawn.
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Kept so that gainAudio and releaseAudio can abandon exactly the request made earlier; null
     * when no request is outstanding.
     */
    private var audioFocusRequest: AudioFocusRequestCompat? = null
    /**
     * All HTTP loads share this one OkHttp-backed factory; DefaultDataSource wraps it so non-HTTP
     * URIs such as local files also load.
     */
    private val httpDataSourceFactory: HttpDataSource.Factory =
        OkHttpDataSource.Factory(OkHttpClient.Builder().configureStetho.build())

    private val dataSourceFactory =
        DefaultDataSource.Factory(context, httpDataSourceFactory)

    /**
     * Only written by the wrapper that addListener installs, so without a listener it stays
     * STATE_IDLE.
     */
    private var _playerState: State = State.STATE_IDLE

    private var player: ExoPlayer? = null

    /**
     * Wrapper installed by the latest addListener, kept so the next call can remove it and only
     * one Listener receives events.
     */
    private var currentListener: Player.Listener? = null

    /**
     * A new policy is built for each factory that uses it; the default factory in initializePlayer
     * and the HLS path in prepareVideo follow the same rules.
     */
    private fun defaultLoadErrorHandlingPolicy(): DefaultLoadErrorHandlingPolicy {
        return object : DefaultLoadErrorHandlingPolicy() {
            override fun getMinimumLoadableRetryCount(dataType: Int): Int {
                // Retry without limit
                return Int.MAX_VALUE
            }

            /**
             * Every failed load gets a delay, so it is retried: errors 1 through 9 wait 2,000 ms
             * and from the tenth on each waits 5,000 ms, so nine quick retries take 18 s before
             * the slower pace starts.
             */
            override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                return if (loadErrorInfo.errorCount < 10) 2_000L else 5_000L
            }
        }
    }

    fun getGlobalVisibleRect(): Rect {
        val rect = Rect()
        getGlobalVisibleRect(rect)
        return rect
    }

    fun getState() = _playerState

    /**
     * -1 means no player exists, either before initializePlayer or after a release.
     */
    fun getCurrentPosition(): Long = player?.currentPosition ?: -1L

    fun getDuration(): Long = player?.duration ?: -1L

    fun getVideoSurfaceView(): View? {
        return playerView.videoSurfaceView
    }

    fun getVolume() = player?.volume

    /**
     * Callbacks forwarded from the underlying ExoPlayer listener.
     */
    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean)
        fun onMetadata(metadata: JSONObject?)
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: PlayWhenReadyChangeReason)
        fun onPlaybackStateChanged(state: State)
        fun onPlayerError(error: IxmeRioException)
        fun onRenderedFirstFrame()
        fun onSurfaceSizeChanged(width: Int, height: Int)
        fun onVideoSizeChanged(width: Int, height: Int)
    }

    /**
     * Call after initializePlayer: with no player the wrapper is only stored, and initializePlayer
     * does not attach it later. Each call replaces the previous wrapper.
     */
    fun addListener(listener: Listener) {
        val exoListener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                listener.onIsPlayingChanged(isPlaying)
            }

            // Only ID3 BinaryFrame entries are kept, keyed by frame id with the data as
            // single-line Base64; a later frame with the same id replaces the earlier one, and
            // with no BinaryFrame the listener gets null.
            override fun onMetadata(metadata: Metadata) {
                var jsonObject: JSONObject? = null
                for (index in 0 until metadata.length()) {
                    val entry = metadata[index]
                    when(entry) {
                        is BinaryFrame -> {
                            (jsonObject ?: JSONObject().also { jsonObject = it }).apply {
                                put(entry.id, Base64.encodeToString(entry.data, Base64.NO_WRAP))
                            }
                        }
                        else -> {}
                    }
                }
                listener.onMetadata(jsonObject)
            }

            // Reason codes outside the five mapped ones reach the listener as SOMETHING.
            override fun onPlayWhenReadyChanged(
                playWhenReady: Boolean, @Player.PlayWhenReadyChangeReason reason: Int
            ) {
                listener.onPlayWhenReadyChanged(
                    playWhenReady, when (reason) {
                        Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST
                        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY
                        Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_REMOTE
                        Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
                        else -> PlayWhenReadyChangeReason.SOMETHING
                    }
                )
            }

            override fun onPlaybackStateChanged(
                @Player.State playbackState: Int
            ) {
                // The state is stored before the callback, so getState already returns the new
                // value inside onPlaybackStateChanged.
                _playerState = when (playbackState) {
                    Player.STATE_IDLE -> State.STATE_IDLE
                    Player.STATE_BUFFERING -> State.STATE_BUFFERING
                    Player.STATE_READY -> State.STATE_READY
                    Player.STATE_ENDED -> State.STATE_ENDED
                    else -> State.SOMETHING
                }
                listener.onPlaybackStateChanged(this@IxmeRioExoPlayer._playerState)
            }

            override fun onPlayerError(error: PlaybackException) {
                // Keeps the message, cause and errorCode, so callers can still branch on
                // PlaybackException error codes.
                listener.onPlayerError(IxmeRioException(error.message, error.cause, error.errorCode))
            }

            override fun onRenderedFirstFrame() {
                listener.onRenderedFirstFrame()
            }

            override fun onSurfaceSizeChanged(width: Int, height: Int) {
                listener.onSurfaceSizeChanged(width, height)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Only width and height are passed on; other VideoSize fields such as the pixel
                // ratio are dropped.
                listener.onVideoSizeChanged(videoSize.width, videoSize.height)
            }
        }
        currentListener?.let {
            player?.removeListener(it)
        }
        currentListener = exoListener
        player?.addListener(exoListener)
    }

    /**
     * Abandons any earlier request first, so only one stays registered, then asks for full focus
     * for movie media; any exception is logged and swallowed.
     */
    fun gainAudio() {
        try {
            audioFocusRequest?.let {
                AudioManagerCompat.abandonAudioFocusRequest(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager, it)
            }

            audioFocusRequest = AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                        .build()
                )
                .setOnAudioFocusChangeListener {
                    // The listener field is read when focus changes, so one set after gainAudio
                    // still gets callbacks; with none set, changes are dropped.
                    when (it) {
                        // Transient and duckable losses are reported the same as a permanent loss.
                        AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                            audioFocusChangeListener?.onLoss()
                        }

                        AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                            audioFocusChangeListener?.onGain()
                        }
                    }
                }
                .build()
            AudioManagerCompat.requestAudioFocus(
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager,
                audioFocusRequest!!
            )
        } catch (e: Exception) {
            Log.e("IxmeRioExoPlayer", e.toString())
        }

    }

    fun isPlaying() = player?.isPlaying ?: false

    fun isInitPlayer() = player != null

    /**
     * Returns at once if a player exists, so a second call cannot change shouldHandleAudioFocus;
     * release the player first to rebuild it.
     */
    @JvmOverloads
    fun initializePlayer(
        /**
         * ExoPlayer에 AudioFocus를 전달할지 여부
         * true : ExoPlayer에서 audio focus 제어
         * false : ExoPlayer가 audio focus를 갖지 않음
         *
         */
        shouldHandleAudioFocus: Boolean = false,
    ) {
        if (player != null) {
            return
        }
        val audioAttributes =
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build()

        // Buffers hold at least 1,000 ms and at most 3,000 ms; playback starts once 500 ms are
        // buffered and resumes after a rebuffer once 1,000 ms are buffered.
        player = (ExoPlayer.Builder(context).setAudioAttributes(audioAttributes, shouldHandleAudioFocus)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(dataSourceFactory).setLoadErrorHandlingPolicy(
                    defaultLoadErrorHandlingPolicy()
                )
            ).setLoadControl(
                DefaultLoadControl.Builder().setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                    .setBufferDurationsMs(
                        1000,
                        3000,
                        500,//0.5s
                        1000
                    ).build()
            ).build())
        playerView.setPlayer(player)
    }

    fun pauseVideo() {
        player?.pause()
    }

    fun playVideo() {
        player?.play()
    }

    /**
     * Does nothing to playback without an initialized player. For live streams playback aims to
     * stay 2,500 ms behind the live edge, shifting speed between 0.9x and 1.1x to get there.
     */
    fun prepareVideo(url: String) {
        val mediaItem = MediaItem.Builder().setUri(url)
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(2500)
                    .setMinPlaybackSpeed(0.9f)
                    .setMaxPlaybackSpeed(1.1f)
                    .build()
            )
            .build()

        // Any URL containing .m3u8 anywhere, query string included, is built as HLS with chunkless
        // preparation; other URLs go through the player's default media source factory.
        if (url.contains(".m3u8")) {
            val hlsMediaSource =
                HlsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(
                    defaultLoadErrorHandlingPolicy()
                ).setAllowChunklessPreparation(true).createMediaSource(mediaItem)
            player?.setMediaSource(hlsMediaSource)
        } else {
            player?.setMediaItem(mediaItem)
        }

        player?.prepare()
    }

    /**
     * The field is cleared even if abandoning throws, so a later gainAudio will not abandon the
     * same request again.
     */
    fun releaseAudio() {
        try {
            audioFocusRequest?.let {
                AudioManagerCompat.abandonAudioFocusRequest(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager, it)
            }

        } catch (e: Exception) {
            Log.e("IxmeRioExoPlayer", e.toString())
        }
        audioFocusRequest = null
    }

    /**
     * callback runs only when a player existed, after stop and release; audio focus from gainAudio
     * is left as it is.
     */
    @JvmOverloads
    fun releasePlayer(callback : (() -> Unit)? = null) {
        player?.apply {
            stop()
            release()
            callback?.invoke()
        }
        player = null
    }

    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    /**
     * Only one listener is kept; each call replaces the previous one.
     */
    private var audioFocusChangeListener : OnAudioFocusChangeListener? = null
    fun setOnAudioFocusChangeListener(audioFocusChangeListener: OnAudioFocusChangeListener) {
        this.audioFocusChangeListener = audioFocusChangeListener
    }

    /**
     * Acts on the device volume through ExoPlayer, separate from the player gain set by setVolume.
     */
    fun setDeviceMuted(muted: Boolean) {
        player?.setDeviceMuted(muted)
    }

    /**
     * Touches only the view, so it works before initializePlayer; each ResizeMode maps to the
     * AspectRatioFrameLayout constant of the same name.
     */
    fun setResizeMode(resize: ResizeMode) {
        playerView.resizeMode = when (resize) {
            ResizeMode.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            ResizeMode.RESIZE_MODE_FIXED_WIDTH -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            ResizeMode.RESIZE_MODE_FIXED_HEIGHT -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            ResizeMode.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            ResizeMode.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
    }

    fun setVolume(volume: Float) {
        player?.volume = volume
    }

    // Nullable overload; a null volume is ignored
    fun setVolume(volume: Float?) {
        // After the null check volume is smart-cast to Float, so the next call picks the non-null
        // overload instead of calling itself.
        if (volume == null) return
        this.setVolume(volume)
    }

    /**
     * With release false the player is only stopped and prepareVideo can load it again; with true
     * it matches releasePlayer without a callback.
     */
    fun stopVideo(release : Boolean) {
        player?.stop()
        if(release) {
            player?.release()
            player = null
        }
    }

    enum class ResizeMode {
        RESIZE_MODE_FIT,
        RESIZE_MODE_FIXED_WIDTH,
        RESIZE_MODE_FIXED_HEIGHT,
        RESIZE_MODE_FILL,
        RESIZE_MODE_ZOOM
    }

    /**
     * Carries PlaybackException's errorCode so Listener users see ExoPlayer error codes through
     * this type.
     */
    class IxmeRioException(
        message: String?,
        cause: Throwable?,
        @PlaybackException.ErrorCode errorCode: Int,
    ) : PlaybackException(message, cause, errorCode)

    // playback state
    enum class State {
        /**
         * SOMETHING holds any ExoPlayer state code other than the four mapped in addListener.
         */
        STATE_IDLE,
        STATE_BUFFERING,
        STATE_READY,
        STATE_ENDED,
        SOMETHING
    }

    // playback state change reason
    enum class PlayWhenReadyChangeReason {
        /**
         * SOMETHING holds any reason code other than the five mapped in addListener.
         */
        PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST,
        PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS,
        PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY,
        PLAY_WHEN_READY_CHANGE_REASON_REMOTE,
        PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM,
        SOMETHING
    }

}
