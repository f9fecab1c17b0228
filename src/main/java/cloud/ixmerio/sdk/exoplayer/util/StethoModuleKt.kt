package cloud.ixmerio.sdk.exoplayer.util

import okhttp3.OkHttpClient

/**
 * Returns this [OkHttpClient.Builder] unchanged; no inspection is attached in this build.
 */
internal inline val OkHttpClient.Builder.configureStetho
    get() = this
