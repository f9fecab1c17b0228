/*
 * Lets the device sensor choose the activity's orientation again.
 */
package cloud.ixmerio.sdk

import android.content.pm.ActivityInfo

internal suspend fun VideoViewActivity.requestSensorOrientation() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
}
