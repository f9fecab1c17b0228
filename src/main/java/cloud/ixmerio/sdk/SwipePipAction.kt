package cloud.ixmerio.sdk

import android.content.res.Configuration
import cloud.ixmerio.sdk.extension.showSystemBars

internal class SwipePipAction(private val activity: VideoViewActivity) : () -> Unit {
    override fun invoke() {
        // Nothing happens while swipe down is disabled. A wide video in landscape
        // returns to portrait instead of entering PiP.
        if (activity.presenter.swipeDownEnabled) {
            when {
                activity.presenter.isWideVideo() && activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE -> {
                    activity.changeOrientation("PORTRAIT")
                    activity.showSystemBars()
                }
                else -> {
                    IxmeRio.log("swipe_pip_mode", IxmeRioLog.Feature.ACTION)
                    activity.callPictureInPicture()
                }
            }
        }
    }
}
