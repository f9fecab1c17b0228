/*
 * Shows a loading indicator while the page loads and replaces JavaScript alert and confirm boxes
 * with the activity's own dialogs.
 */
package cloud.ixmerio.sdk

import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import cloud.ixmerio.sdk.extension.showConfirmCancelDialog
import cloud.ixmerio.sdk.extension.showConfirmDialog

internal class VideoViewChromeClient(private val activity: VideoViewActivity) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)

        // if page is already loaded, ignore progress bar
        if (activity.pageLoaded == false && activity.intent.getBooleanExtra("webViewProgress", true) &&  newProgress < 100) {
            // A nonzero drawable id selects the animated image; zero falls back to the plain
            // progress bar.
            if (IxmeRio.animationImageDrawable != 0) {
                activity.imageProgress.visibility = View.VISIBLE
                activity.animationDrawable.start()
            } else {
                activity.progressBar.visibility = View.VISIBLE
            }
        }

        // At 100 the same indicator is hidden, whether or not the page was already marked loaded.
        if (newProgress == 100) {
            if (IxmeRio.animationImageDrawable != 0) {
                activity.imageProgress.visibility = View.GONE
                activity.animationDrawable.stop()
            } else {
                activity.progressBar.visibility = View.GONE
            }
        }
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String, result: JsResult?): Boolean {
        // Returning true tells the WebView the dialog is handled here; the JsResult must be
        // confirmed or the page's script stays blocked.
        activity.showConfirmDialog(msg = message) { result?.confirm() }
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String, result: JsResult?): Boolean {
        // Confirm and cancel each resolve the JsResult, so the page's confirm() returns true or
        // false.
        activity.showConfirmCancelDialog(
            msg = message,
            onConfirmClick = { result?.confirm() },
            onCancelClick = { result?.cancel() },
        )
        return true
    }
}
