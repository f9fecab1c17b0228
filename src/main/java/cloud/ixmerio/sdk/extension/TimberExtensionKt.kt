package cloud.ixmerio.sdk.extension

import cloud.ixmerio.sdk.LogLevel
import cloud.ixmerio.sdk.util.TimberModule

internal fun logD(msg: String?) {
    TimberModule.log(LogLevel.DEBUG, msg)
}


/**
 * Only exception.toString() is logged, with no stack trace.
 */
internal fun logE(exception: Exception) {
    TimberModule.log(LogLevel.ERROR, exception.toString())
}
