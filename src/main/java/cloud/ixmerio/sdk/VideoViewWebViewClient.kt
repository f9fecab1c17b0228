/*
 * Hides the loading indicators when a page finishes. Once any request with the http scheme is
 * seen, it removes the app JavaScript interface from the WebView and reloads the page once.
 */
package cloud.ixmerio.sdk

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

internal class VideoViewWebViewClient(private val activity: VideoViewActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.progressBar.visibility = View.GONE
        activity.imageProgress.visibility = View.GONE
        // The animation is only started when the id is nonzero, so stopping it is guarded the same
        // way.
        if (IxmeRio.animationImageDrawable != 0) activity.animationDrawable.stop()
    }

    /**
     * Set by the first reload, so later http requests remove the interface without reloading
     * again.
     */
    private var appInterfaceRemoved = false

    // Removes the IxmeRioAppInterface from the WebView when an HTTP request is detected.
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (request?.url?.scheme.equals("http") && view != null) {
            // shouldInterceptRequest runs off the main thread, so the WebView calls are posted
            // back to it.
            view.post {
                removeAppInterface(view)
                reloadOnce(view)
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * This older overload takes a URL string and applies the same check.
     */
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        if (Uri.parse(url)?.scheme.equals("http") && view != null) {
            view.post {
                removeAppInterface(view)
                reloadOnce(view)
            }
        }
        return super.shouldInterceptRequest(view, url)
    }

    /**
     * The page loaded now keeps a removed interface until it loads again, so the first removal
     * reloads it.
     */
    private fun reloadOnce(view: WebView) {
        if (appInterfaceRemoved) return
        appInterfaceRemoved = true
        view.reload()
    }

    companion object {
        fun removeAppInterface(view: WebView) {
            view.removeJavascriptInterface("IxmeRioAppInterface")
        }
    }
}
