/*
 * Connects a video view and its web view to the global IxmeRio settings. It handles navigation
 * actions, audio focus loss and gain, the end of a phone call, sounds, vibration, poster loading
 * and starting playback. Other code sets the shared fields liveStreamUrl, isReplay, playerState
 * and currentPositionSec, and play() and the audio handlers decide what to do from them.
 * parseVideoRatio must run before isWideVideo can return true. All messages to the page go through
 * one lazily created WebViewCallback.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.logDebug
import cloud.ixmerio.sdk.extension.logError
import cloud.ixmerio.sdk.ui.IxmeRioWebView
import cloud.ixmerio.sdk.util.SoundDownloader.Companion.downloadSounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URL

internal class VideoViewPresenter constructor(internal val context: Context, internal val view: VideoViewContract.View, private val webView: IxmeRioWebView) {

    /**
     * Playback position in seconds. play() converts it to milliseconds for the replay seek, so
     * 12.5 becomes 12500.
     */
    internal var currentPositionSec = 0f
    /**
     * When this is STATE_ENDED, play() rewinds to 0 before starting.
     */
    internal var playerState: IxmeRioExoPlayer.State = IxmeRioExoPlayer.State.STATE_IDLE
    internal var isPaused = false
    internal var soundManager: IxmeRioSoundManager? = null
    /**
     * While this is empty, play() returns at once and the poster is shown with its second flag set
     * to true.
     */
    internal var liveStreamUrl = ""
    internal var swipeDownEnabled = true
    /**
     * Three states: null makes the audio focus handlers skip both resuming and the reload button,
     * while play() treats null the same as false.
     */
    internal var isReplay: Boolean? = null
    private var wasPlayingBeforeLoss = false
    private var isAudioLossPending = false
    internal var isLoaded = false
    /**
     * Filled by parseVideoRatio and read only by isWideVideo.
     */
    private var videoNumerator: Int? = null
    private var videoDenominator: Int? = null

    private val vibratorService: Vibrator? by lazy {
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    /**
     * Created once per presenter, so getWebViewCallback() and the callback classes share the same
     * instance.
     */
    internal val webViewCallback: WebViewCallback by lazy {
        WebViewCallback(webView)
    }

    fun getWebViewCallback(): WebViewCallback = webViewCallback

    /**
     * The action comes from global configuration, and a null action makes this do nothing. Each
     * branch calls both navigation overloads.
     */
    internal fun handleNavigation(uri: String) {
        val nextAction = IxmeRio.getNextActionOnHandleNavigation()
        nextAction?.let { action ->
            when (action) {
                IxmeRio.ActionType.CLOSE -> {
                    IxmeRio.close()
                    // Navigation runs on the main thread 500 ms after close has been requested.
                    Handler(Looper.getMainLooper()).postDelayed({
                        IxmeRio.navigation(uri)
                        IxmeRio.navigation(context, uri)
                    }, 500)
                }
                // Enters picture-in-picture and hides the chat input first, then navigates after
                // the same 500 ms delay.
                IxmeRio.ActionType.PIP -> {
                    view.callPictureInPicture()
                    view.hideChatInput()
                    Handler(Looper.getMainLooper()).postDelayed({
                        IxmeRio.navigation(uri)
                        IxmeRio.navigation(context, uri)
                    }, 500)
                }
                // Navigates at once and leaves the player as it is.
                IxmeRio.ActionType.KEEP -> {
                    IxmeRio.navigation(uri)
                    IxmeRio.navigation(context, uri)
                }
            }
        }
    }

    /**
     * A registered focus listener replaces the built-in handling entirely. Without one, this acts
     * only while playing; a null replay state shows no reload button.
     */
    internal fun handleAudioLoss() {
        IxmeRio.log("audio_loss", IxmeRioLog.Feature.ACTION)
        if (IxmeRio.getOnAudioFocusListener() != null) {
            IxmeRio.getOnAudioFocusListener()?.onLoss()
        } else if(view.isPlaying()) {
            view.pauseVideo()
            // The reload button appears only when isReplay is false.
            isReplay?.let {
                if (!it) getWebViewCallback().notifyReloadButton(true)
            }
        }
    }

    /**
     * Without a listener this acts only while not playing; while isReplay is null, nothing happens.
     */
    internal fun handleAudioGain() {
        IxmeRio.log("audio_gain", IxmeRioLog.Feature.ACTION)
        if (IxmeRio.getOnAudioFocusListener() != null) {
            IxmeRio.getOnAudioFocusListener()?.onGain()
        } else if (!view.isPlaying()) {
            // A replay resumes directly. A live stream goes through play(), which prepares the
            // player again from liveStreamUrl.
            isReplay?.let {
                if (it) {
                    view.playVideo()
                } else {
                    play()
                }
            }
            isReplay?.let {
                if (!it) getWebViewCallback().notifyReloadButton(false)
            }
        }
    }

    /**
     * For example, "16:9" gives 16 and 9. "4:3:1" splits into three parts and is ignored, and text
     * that is not a number stops parsing at that part.
     */
    internal fun parseVideoRatio(ratioString: String?) {
        if (ratioString == null) return
        val split = ratioString.split(":")
        if (split.size == 2) {
            videoNumerator = split[0].toIntOrNull() ?: return
            videoDenominator = split[1].toIntOrNull() ?: return
            logDebug("videoNumerator=$videoNumerator, videoDenominator=$videoDenominator")
        }
    }

    internal fun handleCallEnded() {
        // Set here but not read by any of the presenter's methods.
        isAudioLossPending = true
        try {
            // Reads the global zen_mode setting. Only a value of 0 goes on, and a missing setting
            // is logged.
            val zenMode = Settings.Global.getInt(context.contentResolver, "zen_mode")
            if (zenMode == 0) {
                // With auto-resume off, the pause path runs after 1 second. Otherwise playback
                // resumes at once through the gain handler.
                if (!IxmeRio.isAutoResumeVideoOnCallEnded()) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        handleAudioLoss()
                    }, 1000)
                } else {
                    handleAudioGain()
                }
            }
        } catch (e: Settings.SettingNotFoundException) {
            logError(e)
        }
    }

    internal fun playSound(soundAlias: String, soundUrl: String) {
        // Does nothing without a sound manager.
        soundManager?.let { soundManager ->
            logDebug("playSound >> alias=$soundAlias, url=$soundUrl")
            // An alias that is not yet loaded is queued on the downloader, and a download starts
            // on the IO dispatcher. This call does not play it.
            if (soundManager.soundIds[soundAlias] == null) {
                soundManager.downloader?.let {
                    val sound = IxmeRioSound(soundAlias, soundUrl)
                    it.sounds.add(sound)
                    CoroutineScope(Dispatchers.IO).launch {
                        downloadSounds(it)
                    }
                }
            } else {
                soundManager.soundIds[soundAlias]?.let {
                    // Plays at 0.5 volume on both channels, priority 1, with no loop and normal
                    // rate.
                    soundManager.soundPool.play(it, 0.5f, 0.5f, 1,0,1f)
                }
            }
        }
    }

    internal fun vibrate(vibrationStrength: String) {
        // Maps strength to an amplitude: LIGHT 70, MEDIUM 110, HEAVY 250, and any other string 30.
        val intensity = when(vibrationStrength) {
            "LIGHT" -> {
                70
            }
            "MEDIUM" -> {
                110
            }
            "HEAVY" -> {
                250
            }
            else -> 30
        }
        // A single 15 ms timing segment.
        val pattern = longArrayOf(15)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Version 8 and above
            // On API 26 and above, the one segment uses the chosen amplitude, and -1 means it does
            // not repeat.
            vibratorService?.vibrate(VibrationEffect.createWaveform(pattern, intArrayOf(intensity), -1))
        } else { // Version 7 and below
            // Older versions take only the timing pattern, so the strength has no effect there.
            vibratorService?.vibrate(pattern, -1)
        }
    }

    private fun log(message: String, param: String) {
        // For example, log("play()", "") writes "Presenter::play() " with no arrow.
        logDebug("Presenter::" + message + " " + if (param.isNotEmpty()) ">> $param" else "")
    }

    /**
     * Returns false until both parts are parsed. "16:9" gives true, while "9:16" and "1:1" give
     * false.
     */
    internal fun isWideVideo(): Boolean {
        val ratioX = videoNumerator ?: return false
        val ratioY = videoDenominator ?: return false

        return ratioX > ratioY
    }

    /**
     * A null message sends nothing. The message must be JSON object text, or the parse error is
     * caught and logged. The page receives {"command": name, "payload": {...}}.
     */
    internal fun sendCommand(name: String, message: String?) {
        message?.let {
            try {
                JSONObject().apply {
                    put("command", name)
                    put("payload", JSONObject(it))
                }.also {
                    getWebViewCallback().sendCommandMessage(it.toString())
                }
            } catch (e: Exception) {
                logError(e)
            }
        }
    }

    /**
     * Builds the margins as JSON text, which sendCommand parses again as the payload.
     */
    internal fun setSafeAreaMargin(left: Int, top: Int, right: Int, bottom: Int, orientation: Int) {
        JSONObject().apply {
            put("left", left)
            put("top", top)
            put("right", right)
            put("bottom", bottom)
            put("orientation", orientation)
        }.also {
            sendCommand("SET_SAFE_AREA_MARGIN", it.toString())
        }
    }

    /**
     * A null URL shows nothing. Decoding runs on the default dispatcher, and a failed fetch still
     * calls showPoster with null.
     */
    internal fun downloadPosterImage(url: String?, width: Int, height: Int, aspectFill: Boolean) {
        // The URL is fetched and decoded off the main thread, and the result is awaited back on
        // Main.
        CoroutineScope(Dispatchers.Main).launch {
            if (url == null) return@launch
            val deferred = async(Dispatchers.Default) {
                val options = BitmapFactory.Options()
                try {
                    val stream = URL(url).openStream()
                    stream.use {
                        // Decodes the full image, not only its bounds.
                        options.inJustDecodeBounds = false
                        val bitmap = BitmapFactory.decodeStream(stream, null, options)
                        bitmap?.let { it1 -> Bitmap.createBitmap(it1) }
                    }
                } catch (e: Exception) {
                    logError(e)
                    null
                }
            }
            // The second argument is true when no live stream URL is set.
            view.showPoster(deferred.await(), liveStreamUrl.isEmpty())
        }
    }

    /**
     * Order matters: the player is prepared, rewound if it has ended, then started. A replay also
     * seeks to the saved position after starting.
     */
    internal fun play() {
        log("playWithPrepare()", "")
        if (liveStreamUrl.isEmpty()) {
            logDebug("Empty liveStreamUrl. return ~")
            return
        }

        view.preparePlayer(liveStreamUrl)


        if(playerState == IxmeRioExoPlayer.State.STATE_ENDED) {
            view.seekTo(0)
        }

        // When isReplay is null or false, the reload button is hidden before playing.
        if(isReplay != true) {
            getWebViewCallback().notifyReloadButton(false)
            view.playVideo()
        } else {
            view.playVideo()
            logDebug("replay video current position : $currentPositionSec" + "sec")
            view.seekTo((currentPositionSec * 1000).toLong())
        }

    }
}
