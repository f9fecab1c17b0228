/*
 * Send debug messages, and the text of exceptions at error level, through TimberModule.
 */
package cloud.ixmerio.sdk.extension

import cloud.ixmerio.sdk.LogLevel
import cloud.ixmerio.sdk.util.TimberModule

internal fun logDebug(msg: String?) {
    TimberModule.log(LogLevel.DEBUG, msg)
}


internal fun logError(exception: Exception) {
    TimberModule.log(LogLevel.ERROR, exception.toString())
}
