package cloud.ixmerio.sdk

import android.graphics.Bitmap

internal interface VideoViewContract {
    /**
     * What the presenter and the page bridge ask of the player screen.
     */
    interface View {
        fun setTitle(url: String)
        fun release()
        fun resume()
        fun isMuted(): Boolean
        fun setDuration(ms: Long)
        fun setLooping(muted: Boolean)
        fun replay()
        fun onCallStarted()
        fun showThumbnail(bitmap: Bitmap?, show: Boolean)
        fun showLoading()
        fun showReplayButton()
        fun setVisible()
        fun showBanner()
        fun setFullScreen(fullScreen: Boolean)
        fun skipBackward()
        fun hideBanner()
        fun showControls()
        fun exitPip()
        fun showProduct(hint: String, sendText: String, maxLength: Int)
        fun pause()
        fun showError(url: String)
        fun showBuffering()
        fun hideControls()
        fun stop()
        fun hideError()
        fun showTitle(ratio: String, isWide: Boolean)
        fun enterPip()
        fun skipForward()
        // Boxed, to stay apart from Activity's final setProgress(int).
        fun setProgress(value: Int?)
        fun showMessage(orientation: String)
        fun setMuted(expanded: Boolean)
        fun setVideoBounds(x: Int, y: Int, width: Int, height: Int)
    }
}
