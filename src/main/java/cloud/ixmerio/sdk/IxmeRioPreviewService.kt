/*
 * Shows an IxmeRioPreview player in a draggable overlay window anchored to the bottom-right corner
 * and keeps it in step with the app's process lifecycle. onCreate inflates the view, adds it to
 * the WindowManager and registers for process start and stop events and for three local
 * broadcasts. onBind then starts playback for the campaign key passed in the intent. Touches move
 * the window: a tap reports a click through listener, and releasing after dragging past an edge
 * reports a close. onDestroy undoes each registration and nulls the view references so that late
 * callbacks do nothing.
 */
package cloud.ixmerio.sdk

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cloud.ixmerio.sdk.util.KeyboardHeightProviderForPreview

internal class IxmeRioPreviewService: Service(), LifecycleObserver {
    /**
     * Returned from onBind so a bound client can reach the service instance directly.
     */
    inner class PreviewBinder: Binder() {
        val service get() = this@IxmeRioPreviewService
    }

    /**
     * Callbacks the service raises for a close (the preview's close control, a release off screen,
     * or an ACTION_CLOSE broadcast) and for a tap on the preview.
     */
    interface Listener {
        fun onClose()
        fun onPreviewClick(context: Context, campaignKey: String)
    }

    /**
     * Adapts two lambdas to Listener so callers can pass plain functions.
     */
    class PreviewTouchListener(
        private val clickAction: (Context, String) -> Unit,
        private val closeAction: () -> Unit,
    ): Listener {
        override fun onClose() {
            closeAction()
        }

        override fun onPreviewClick(context: Context, campaignKey: String) {
            clickAction(context, campaignKey)
        }
    }

    private var binder: IBinder? = PreviewBinder()

    private var windowManager: WindowManager? = null
    private var previewView: View? = null
    private var preview: IxmeRioPreview? = null

    /**
     * Raw screen coordinates of the finger at ACTION_DOWN; each move is measured from them.
     */
    private var touchRawX = 0f
    private var touchRawY = 0f

    /**
     * Window offsets at ACTION_DOWN; each move's finger delta is applied to these.
     */
    private var initialX = 0
    private var initialY = 0

    /**
     * Largest offsets that keep the window fully on screen; they stay -1 until the first touch,
     * because the view has no size before layout.
     */
    private var maxX = -1
    private var maxY = -1

    /**
     * Set once the finger has moved far enough horizontally and kept until ACTION_UP; it tells a
     * tap from a drag.
     */
    private var dragging = false
    private val touchListener = View.OnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Measured only once, so later touches reuse the limits taken from the first one.
                if (maxX == -1) {
                    val dm = DisplayMetrics()
                    windowManager?.defaultDisplay?.getMetrics(dm)
                    val w = previewView?.width
                    val h = previewView?.height
                    if (w != null && h != null) {
                        maxX = dm.widthPixels - w
                        maxY = dm.heightPixels - h
                    }
                }
                touchRawX = event.rawX
                touchRawY = event.rawY
                layoutParams?.run {
                    initialX = x
                    initialY = y
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val diffX = event.rawX - touchRawX
                val diffY = event.rawY - touchRawY
                layoutParams?.run {
                    // Example: initialX 300 and a finger moved 100 px right give diffX 100 and x
                    // 200, so the window is 100 px closer to the right edge.
                    x = (initialX - diffX).toInt()
                    y = (initialY - diffY).toInt()
                }
                layoutParams?.run {
                    // Dragged more than a tenth of the preview size past a screen edge
                    var outOfBounds = x > (maxX + resources.getDimensionPixelOffset(R.dimen.ixmerio_preview_width) / 10)
                    if (y > (maxY + resources.getDimensionPixelOffset(R.dimen.ixmerio_preview_height) / 10)) {
                        outOfBounds = true
                    }
                    // Example: with a preview-width dimension of 200 px, integer division gives a
                    // margin of 20, so an x beyond maxX + 20 or below -20 counts as out of bounds.
                    if (x < (0 - resources.getDimensionPixelOffset(R.dimen.ixmerio_preview_width) / 10)) {
                        outOfBounds = true
                    }
                    if (y < (0 - resources.getDimensionPixelOffset(R.dimen.ixmerio_preview_height) / 10)) {
                        outOfBounds = true
                    }
                    previewView?.apply {
                        // FLAG_LAYOUT_NO_LIMITS lets the window sit partly off screen; the half
                        // alpha marks that a release now closes the preview.
                        if (outOfBounds) {
                            this@IxmeRioPreviewService.layoutParams?.flags = secureFlag or
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            windowManager?.updateViewLayout(this, this@IxmeRioPreviewService.layoutParams)
                            alpha = 0.5f
                        } else {
                            this@IxmeRioPreviewService.layoutParams?.flags = secureFlag or
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            windowManager?.updateViewLayout(this, this@IxmeRioPreviewService.layoutParams)
                            alpha = 1.0f
                        }
                    }
                }
                windowManager?.updateViewLayout(previewView, layoutParams)
                // Once a drag has begun, later moves skip the threshold check.
                if (dragging) return@OnTouchListener true
                // Only horizontal distance from the down point is compared: 10 px or more in
                // either direction starts a drag.
                dragging = !((event.rawX - touchRawX) < 10f && (event.rawX - touchRawX) > -10f)
            }
            MotionEvent.ACTION_UP -> {
                // An alpha other than 1 means the last move ended out of bounds, so the release
                // closes instead of clicking or snapping.
                if (previewView?.alpha != 1.0f) {
                    listener?.onClose()
                } else {
                    if (!dragging) {
                        listener?.onPreviewClick(this, campaignKey)
                    } else {
                        // Clamps x into 0..maxX and y into 0..maxY, then snaps x to one side.
                        layoutParams?.run {
                            if (x > maxX)
                                x = maxX
                            if (y > maxY)
                                y = maxY
                            if (x < 0)
                                x = 0
                            if (y < 0)
                                y = 0

                            // Snap to the nearer horizontal edge
                            val dm = DisplayMetrics()
                            windowManager?.defaultDisplay?.getMetrics(dm)
                            // Example: with a screen width of 1080, a preview-width dimension of
                            // 300 and maxX 780, x 200 gives 200 + 150 = 350 < 540, so x becomes 0
                            // and the window hugs the right edge; x 500 gives 650, so x becomes
                            // 780 and it hugs the left edge.
                            if (x + (resources.getDimensionPixelOffset(R.dimen.ixmerio_preview_width)) / 2 < dm.widthPixels / 2) {
                                x = 0
                            } else {
                                x = maxX
                            }
                        }
                        windowManager?.updateViewLayout(previewView, layoutParams)
                    }
                }
                dragging = false
            }
        }
        // Returning true consumes each event that reaches this listener, so the rest of the
        // gesture keeps arriving here.
        return@OnTouchListener true
    }

    /**
     * Shared by onCreate, the touch handler and every updateViewLayout call; the handler changes
     * x, y and flags in place.
     */
    private var layoutParams: WindowManager.LayoutParams? = null

    // Part of every flags value the window gets, so a drag keeps it.
    private val secureFlag = if (!IxmeRio.isPlayerScreenCaptureEnabled()) WindowManager.LayoutParams.FLAG_SECURE else 0

    /**
     * While null, closes and clicks are dropped.
     */
    var listener: Listener? = null

    lateinit var keyboardHeightProvider: KeyboardHeightProviderForPreview

    /**
     * Filled from the "ck" extra in onBind and passed back in onPreviewClick; empty when the extra
     * is absent.
     */
    internal var campaignKey = ""

    override fun onBind(intent: Intent?): IBinder? {
        intent?.let {
            campaignKey = it.getStringExtra("ck") ?: ""
        }
        // onCreate runs before onBind, so preview is already inflated here; a missing access key
        // is passed as an empty string.
        preview?.start(IxmeRio.accessKey ?: "", campaignKey)
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // Process-wide start and stop events drive onMoveToForeground and onMoveToBackground; the
        // observer is removed again in onDestroy.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        IntentFilter().apply {
            addAction(ACTION_CLOSE)
            addAction(PREVIEW_RESUME)
            addAction(PREVIEW_HIDE)
            // LocalBroadcastManager delivers only broadcasts sent within this process.
            LocalBroadcastManager.getInstance(this@IxmeRioPreviewService).registerReceiver(actionReceiver, this)
        }

        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // With WRAP_CONTENT sizing, FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL, touches outside
        // the preview and key input go to the windows below. TYPE_APPLICATION_OVERLAY is required
        // from Android O, and older versions use TYPE_PHONE.
        layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            },
            secureFlag
                    or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT).apply {
            // With this gravity, x and y are offsets from the bottom-right corner and grow as the
            // window moves left or up, which is why the touch handler subtracts finger deltas.
            gravity = Gravity.BOTTOM or Gravity.RIGHT
        }

        previewView = layoutInflater.inflate(R.layout.view_preview_service_ixmerio, null)
        previewView?.run {
            setOnTouchListener(touchListener)
            // The player inside the layout; it is started in onBind, paused and played by the
            // lifecycle and broadcast handlers, and released in onDestroy.
            preview = findViewById(R.id.ixmerioPlayerView)
        }
        // The preview's own close control reports through the same listener as a close triggered
        // by dragging off screen.
        preview?.setOnCloseListener(object : IxmeRioPreview.OnCloseListener {
            override fun onClosed(view: IxmeRioPreview) {
                listener?.onClose()
            }
        })
        windowManager?.addView(previewView, layoutParams)


        // Built from the view after it has been added; onDestroy removes its layout listener and
        // dismisses it.
        keyboardHeightProvider = KeyboardHeightProviderForPreview(applicationContext, previewView)
        KeyboardHeightCallback()
        keyboardHeightProvider.postShow()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes onCreate's registrations before the view is torn down, so no lifecycle event or
        // broadcast arrives during teardown.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver)
        keyboardHeightProvider.run {
            contentContainer.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            dismiss()
        }
        preview?.release()
        // After this, the delayed runnable from onMoveToForeground finds null references and does
        // nothing.
        preview = null
        windowManager?.run {
            previewView?.let {
                removeView(it)
                previewView = null
            }

            windowManager = null
        }
        binder = null
    }

    /**
     * Same effect as the PREVIEW_HIDE broadcast: the view leaves layout and playback pauses, but
     * both stay alive so they can resume.
     */
    private fun hidePreview() {
        previewView?.visibility = View.GONE
        preview?.pause()
    }

    private val actionReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                when(it.action) {
                    // Only the listener is told; the window stays in place until the service is
                    // destroyed.
                    ACTION_CLOSE -> { listener?.onClose() }
                    PREVIEW_RESUME -> {
                        previewView?.visibility = View.VISIBLE
                        preview?.play()
                    }
                    PREVIEW_HIDE -> {
                        previewView?.visibility = View.GONE
                        preview?.pause()
                    }
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // Runs on the main thread after 500 ms; this also shows a preview that was hidden earlier
        // by PREVIEW_HIDE.
        Handler(Looper.getMainLooper()).postDelayed({
            previewView?.visibility = View.VISIBLE
            preview?.play()
        }, 500)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        // ON_STOP comes once no activity of the process is started, so the overlay is hidden and
        // paused while the app is in the background.
        hidePreview()
    }

    class KeyboardHeightCallback

    companion object {
        /**
         * Actions that actionReceiver listens for; only local broadcasts reach it.
         */
        const val ACTION_CLOSE = "cloud.ixmerio.sdk.ACTION_CLOSE"
        const val PREVIEW_RESUME = "cloud.ixmerio.sdk.PREVIEW_RESUME"
        const val PREVIEW_HIDE = "cloud.ixmerio.sdk.PREVIEW_HIDE"
    }
}
