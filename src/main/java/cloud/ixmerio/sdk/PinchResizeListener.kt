/*
 * Maps pinch gestures on the web view to the player's resize mode: outside portrait, pinching in
 * fits the video and pinching out zooms it.
 */
package cloud.ixmerio.sdk

import android.content.res.Configuration
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.ui.IxmeRioWebView

internal class PinchResizeListener (private val activity: VideoViewActivity, private val webView: IxmeRioWebView): IxmeRioWebView.OnPinchInOutListener {
    override fun onPinch(pinch: IxmeRioWebView.Pinch) {
        // The orientation is read on every pinch, so the result follows the current configuration.
        when (activity.resources.configuration.orientation) {
            // In portrait, a pinch turns pinching off rather than resizing.
            Configuration.ORIENTATION_PORTRAIT -> {
                webView.canPinchInOut = false
            }
            else -> {
                // Any other pinch value leaves the resize mode unchanged.
                if (pinch == IxmeRioWebView.Pinch.IN) {
                    activity.playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                } else if (pinch == IxmeRioWebView.Pinch.OUT) {
                    activity.playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                }
            }
        }
    }
}
