/*
 * Turns chat input dialog events into web view calls. Height changes become a bottom margin for
 * the chat list in density-independent units. Sent text is wrapped in JSON and written to the web
 * view callback. The margin formula depends on the orientation and on which system bars take space
 * from the visible height.
 */
package cloud.ixmerio.sdk

import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import cloud.ixmerio.sdk.extension.getNavigationBarHeight
import cloud.ixmerio.sdk.extension.getStatusBarHeight
import cloud.ixmerio.sdk.extension.logDebug
import org.json.JSONObject

internal class VideoViewChatInputListener(private val activity: VideoViewActivity): ChatInputDialog.Listener {
    override fun onAvailableHeightChanged(screenHeight: Int, layoutBottom: Int) {
        val displayMetrics = activity.resources.displayMetrics
        val displayMetricsHeight = displayMetrics.heightPixels
        val scale = displayMetrics.density

        Build.VERSION.SDK_INT.let {
            // This holds the full display height including system bars; from API 30 it comes from
            // the window bounds, and earlier from getRealMetrics.
            var realScreenHeight: Int = 0
            if (it >= Build.VERSION_CODES.R) {
                activity.windowManager.currentWindowMetrics.bounds.let { realScreenHeight = it.bottom }
            } else {
                val displayMetrics = DisplayMetrics()
                activity.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
                realScreenHeight = displayMetrics.heightPixels
            }
            logDebug("realScreenHeight=${realScreenHeight},displayMetricsHeight=${displayMetricsHeight}, screenHeight=${screenHeight}, (displayMetricsHeight-screenHeight)=${(displayMetricsHeight-screenHeight)}, bottom=$layoutBottom, soft=${activity.getNavigationBarHeight()}, status=${activity.getStatusBarHeight()}")

            // In landscape, when the real and app heights differ by exactly the navigation bar,
            // that bar's height is added back to the gap below the layout.
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && realScreenHeight-displayMetricsHeight == activity.getNavigationBarHeight()) {
                ((screenHeight - layoutBottom + activity.getNavigationBarHeight()) / scale).toInt().let {
                    // The pixel value is divided by density and truncated; for example, a 300 px
                    // gap at density 2.0 gives 150.
                    activity.presenter.webViewCallback.setChatListMarginBottom(it)
                }
            } else {
                ((if ((realScreenHeight-screenHeight - activity.getNavigationBarHeight()) == activity.getStatusBarHeight()) (screenHeight - layoutBottom) else (screenHeight - layoutBottom  - activity.getStatusBarHeight())) / scale).toInt().let {
                    // In every other case the status bar height is subtracted from the gap. This
                    // is skipped only when the status bar alone explains the space between the
                    // real height, the visible height and the navigation bar.
                    activity.presenter.webViewCallback.setChatListMarginBottom(it)
                }
            }
        }
    }

    override val sendMessageListener: (String) -> Unit
        get() = { message: String ->
            val presenter = activity.presenter
            val obj = JSONObject()
            obj.put("message", message)
            val callback = presenter.webViewCallback
            val json = try {
                // If serialisation throws, an empty string is written instead.
                obj.toString().also { logDebug("toJson >> $it") }
            } catch (e: Exception) {
                ""
            }
            callback.write(json)
        }
}
