/*
 * Records a new orientation and, only when it differs from the one last applied, applies it and
 * marks it applied.
 */
package cloud.ixmerio.sdk

import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.extension.debounce
import cloud.ixmerio.sdk.extension.isAutoRotationEnabled

internal class RotationTask(
    private val activity: VideoViewActivity,
    private val orientation: Int
) : () -> Unit {
    override fun invoke() {
        activity.currentOrientation = orientation

        if (activity.appliedOrientation != orientation) {
            activity.applyOrientation(activity.currentOrientation)

            activity.appliedOrientation = activity.currentOrientation
            if (activity.isAutoRotationEnabled()) {
                // With auto-rotation on, the sensor-orientation request goes through debounce with
                // a 500 ms window.
                debounce(500L, activity.lifecycleScope, activity.requestedOrientationTask).invoke(Unit)
            }
        }
    }
}
