/*
 * Sends SDK messages to Android Log under one shared tag, at debug or error level, with null
 * printed as the word null.
 */
package cloud.ixmerio.sdk.util

import android.util.Log
import cloud.ixmerio.sdk.LogLevel

internal object TimberModule {
    private const val TAG = "IxmeRio"

    fun log(level: LogLevel, msg: String?) {
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, msg ?: "null")
            LogLevel.ERROR -> Log.e(TAG, msg ?: "null")
        }
    }
}
