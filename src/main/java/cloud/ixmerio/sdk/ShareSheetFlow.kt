/*
 * Opens a chooser that sends the URL as plain text, reports the sheet shown, then clears the
 * sharing flag.
 */
package cloud.ixmerio.sdk

import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

internal suspend fun VideoViewActivity.shareSheetFlow(sharingCheck: AtomicBoolean, shareActivity: VideoViewActivity, shareUrl: String) {
    // A finishing activity opens nothing, but the flag is still cleared.
    if (!shareActivity.isFinishing) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareUrl)
            type = "text/plain"
        }
        shareActivity.startActivity(Intent.createChooser(sendIntent, null))
    }
    delay(1L)
    onShareSheetShown()
    delay(100L)
    sharingCheck.set(false)
}
