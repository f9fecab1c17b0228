/*
 * Sets out the player screen's side of a view-presenter split. View lists the playback, poster,
 * chat, share, orientation, picture-in-picture and layout operations that VideoViewPresenter and
 * the page bridge call on VideoViewActivity. This lets the presenter drive the screen through an
 * interface instead of depending on the activity class.
 */
package cloud.ixmerio.sdk

import android.graphics.Bitmap

internal interface VideoViewContract {
    /**
     * What the presenter and the page bridge ask of the player screen.
     */
    interface View {
        fun preparePlayer(url: String)
        fun playVideo()
        fun pauseVideo()
        fun isPlaying(): Boolean
        fun seekTo(ms: Long)
        fun setMuted(muted: Boolean)
        fun gainAudio()
        fun showPoster(bitmap: Bitmap?, show: Boolean)
        fun stopVideo()
        fun showReloadButton()
        fun showPlayer()
        fun releasePlayer()
        fun callPictureInPicture()
        fun hideChatInput()
        fun showChatInput()
        fun setChatInputTexts(hint: String, sendText: String, maxLength: Int)
        fun close()
        fun share(url: String)
        fun showProgressBar()
        fun enableRotation()
        fun lockPortrait()
        fun hidePoster()
        fun setVideoRatio(ratio: String, isWide: Boolean)
        fun updatePictureInPictureParams()
        fun sendSafeAreaMargin()
        fun setChatListMarginBottom(bottomMargin: Int)
        /**
         * The activity treats only "LANDSCAPE" as landscape; every other string means portrait.
         */
        fun changeOrientation(orientation: String)
        fun setVideoExpanded(expanded: Boolean)
        /**
         * The values are in dp, and the activity turns them into pixel size and margins.
         */
        fun setVideoBounds(x: Int, y: Int, width: Int, height: Int)
    }
}
