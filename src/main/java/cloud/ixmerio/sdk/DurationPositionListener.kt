/*
 * Turns playback position reports into seconds, saves them on the presenter only during replay,
 * and always forwards them to the web view.
 */
package cloud.ixmerio.sdk

internal class DurationPositionListener (private val activity: VideoViewActivity): VideoViewActivity.ProgressTracker.PositionListener {
    override fun onPositionChanged(positionMs: Long) {
        activity.presenter.let { presenter ->
            val currentPositionSecond = positionMs.toFloat() / 1000
            if (presenter.isReplay == true) {
                presenter.currentPositionSec = currentPositionSecond
            }
            presenter.webViewCallback.notifyVideoTimeUpdated(currentPositionSecond)
        }
    }
}
