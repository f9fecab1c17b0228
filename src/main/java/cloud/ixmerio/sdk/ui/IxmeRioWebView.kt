/*
 * Turns touches on the WebView into a downward-swipe callback and a two-state pinch report. Each
 * event passes through a scale detector (only when canPinchInOut is set), then a fling detector,
 * and finally the WebView's own handling. Only the scale listener changes pinch, so listeners hear
 * each switch between IN and OUT once.
 */
package cloud.ixmerio.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.webkit.WebView
import androidx.core.view.GestureDetectorCompat
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.IxmeRioLog
import kotlin.math.abs

internal class IxmeRioWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): WebView(
    context,
    attrs,
    defStyleAttr
) {
    var onSwipeDown: (() -> Unit)? = null

    enum class Pinch {
        IN,
        OUT
    }

    var pinch: Pinch = Pinch.IN
        private set

    interface OnPinchInOutListener {
        fun onPinch(pinch: Pinch)
    }

    private var pinchListener: OnPinchInOutListener? = null
    var canPinchInOut = false
    private val gestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
        // Fires onSwipeDown only for a mostly vertical fling that moves more than 300 pixels down
        // at a vertical speed above 40. For example, a fling from y=100 to y=500 with 50 pixels of
        // sideways drift qualifies. Returning false leaves the event for the WebView to scroll.
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            if (e1 != null && e2 != null) {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                if (abs(diffY) > abs(diffX) &&
                    diffY > 300 && abs(velocityY) > 40
                ) {
                    this@IxmeRioWebView.onSwipeDown?.invoke()
                }
            }
            return false
        }
    })

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Starts at 0, so the first event multiplies to 0 and the clamp lifts it to 0.1.
        private var scale = 0f

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            detector?.also {
                scale *= it.scaleFactor
                // Only reaching a bound changes state. From 0.1, a factor of 1.1 gives 0.11 and no
                // event; a further 1.2 gives 0.132, which is clamped to 0.12 and reports OUT.
                scale = scale.coerceAtMost(0.12f).coerceAtLeast(0.1f)

                if (scale == 0.1f) {
                    // Returning early keeps repeated frames at the bound from notifying the
                    // listener again.
                    if (this@IxmeRioWebView.pinch == Pinch.IN) return false

                    pinchListener?.onPinch(Pinch.IN)
                    this@IxmeRioWebView.pinch = Pinch.IN
                    IxmeRio.log("pinch_zoom_in", IxmeRioLog.Feature.ACTION)
                    return true
                } else if (scale == 0.12f) {
                    if (this@IxmeRioWebView.pinch == Pinch.OUT) return false

                    pinchListener?.onPinch(Pinch.OUT)
                    this@IxmeRioWebView.pinch = Pinch.OUT
                    IxmeRio.log("pinch_zoom_out", IxmeRioLog.Feature.ACTION)
                    return true
                }
            }
            return false
        }
    })

    fun setOnPinchInOutListener(listener: OnPinchInOutListener) {
        pinchListener = listener
    }

    /**
     * Whatever the scale detector returns, the event still reaches the fling detector and then the
     * default handling.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (canPinchInOut) {
            scaleDetector.onTouchEvent(ev).also {
                if (!it) {
                    return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev)
                }
            }
        }
        return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev)
    }
}
