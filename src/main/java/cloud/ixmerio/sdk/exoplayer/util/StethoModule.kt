package cloud.ixmerio.sdk.exoplayer.util

import android.content.Context
import okhttp3.OkHttpClient

/**
 * Returns this [OkHttpClient.Builder] unchanged; no inspection is attached in this build.
 */
internal inline val OkHttpClient.Builder.configureStetho
    get() = this

/**
 * Start-up hook for network inspection; this build attaches none, like configureStetho.
 */
internal object StethoModule {
    fun configIfNeeded(context: Context) {}
}
