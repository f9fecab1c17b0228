/*
 * Makes the web view visible as soon as its animation starts, so the entrance is seen; end and
 * repeat events are ignored.
 */
package cloud.ixmerio.sdk

import android.view.View
import android.view.animation.Animation
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class WebViewAnimationListener(private val activity: VideoViewActivity) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
        // Launched in lifecycleScope, so the change is dropped if the activity is destroyed first.
        activity.lifecycleScope.launch {
            activity.webView.let {
                it.visibility = View.VISIBLE
            }
        }
    }

    override fun onAnimationEnd(animation: Animation?) { }

    override fun onAnimationRepeat(animation: Animation?) { }
}
