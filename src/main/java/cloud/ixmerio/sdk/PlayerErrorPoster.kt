/*
 * Grabs the current video frame on a background dispatcher and shows it as an error poster in
 * place of the player.
 */
package cloud.ixmerio.sdk

import android.view.TextureView
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VideoViewActivity.showPlayerErrorPoster() {
    withContext(Dispatchers.Default) {
        // Only a TextureView surface yields a bitmap; otherwise nothing on screen changes.
        playerView.getVideoSurfaceView()?.let {
            (it as? TextureView)?.bitmap
        }
    }?.let { bitmap ->
        errorImageView.setPosterBitmap(bitmap, presenter.isWideVideo())
        errorImageView.visibility = View.VISIBLE
        playerView.visibility = View.INVISIBLE
    }
}
