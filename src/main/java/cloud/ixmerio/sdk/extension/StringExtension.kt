/*
 * Writes error-level log lines under the tag from string resources, putting the given name into
 * the empty-value or null-value message.
 */
package cloud.ixmerio.sdk.extension

import android.content.Context
import android.util.Log

import cloud.ixmerio.sdk.R

internal fun Context.logEmptyValue(name: String?) {
    Log.e(
        getString(R.string.ixmerio_log_tag),
        getString(R.string.ixmerio_empty_log, name)
    )
}

internal fun Context.logNullValue(name: String?) {
    Log.e(
        getString(R.string.ixmerio_log_tag),
        getString(R.string.ixmerio_null_log, name)
    )
}
