/*
 * Starts the given share intent, reports the share sheet as shown, then clears the sharing flag
 * about 100 ms later.
 */
package cloud.ixmerio.sdk

import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

internal suspend fun VideoViewActivity.shareIntentFlow(sharingCheck: AtomicBoolean, shareActivity: VideoViewActivity, intent: Intent) {
    shareActivity.startActivity(intent)
    delay(1L)
    onShareSheetShown()
    delay(100L)
    sharingCheck.set(false)
}
