package cloud.ixmerio.sdk.exoplayer.util

import android.content.Context

/**
 * Start-up hook for network inspection; this build attaches none, like configureStetho.
 */
internal object StethoModule {
    fun configIfNeeded(context: Context) {}
}
