/*
 * Shows a full-screen, transparent, undimmed dialog that hosts a chat input view and tells its
 * Listener how much vertical space is left above that input. Showing the dialog focuses the text
 * field, asks for the soft keyboard and attaches a layout listener to the window's decor view.
 * Dismissing the dialog detaches that listener. The layout path and the input-height callback
 * share screenHeight and lastBottom, so both measure available height from the same bottom edge. A
 * later layout whose bottom grows closes the dialog, as do a back press and a touch that reaches
 * the dialog itself.
 */
package cloud.ixmerio.sdk

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import cloud.ixmerio.sdk.extension.logError
import cloud.ixmerio.sdk.ui.ChatInputView

class ChatInputDialog(
    context: Context,
    private val listener: Listener
) : Dialog(context) {

    interface Listener {
        fun onAvailableHeightChanged(screenHeight: Int, availableHeight: Int)
        val sendMessageListener: ((String) -> Unit)
    }

    /**
     * Stays 0 until the first layout callback and is set back to 0 in onStop, so the next show
     * skips the dismiss check on its first layout.
     */
    var screenHeight = 0
    var lastBottom = 0
    var useBackgroundResource = false
    private val inputView by lazy { findViewById<ChatInputView>(R.id.inputView) }

    private val layoutChangeListener =
        View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (bottom > oldBottom
                && screenHeight != 0 //첫번째 렌더링시는 무시
            ) {
                // After the first layout, a larger bottom means the window grew, for example when
                // the keyboard closed, so the dialog closes.
                dismiss()
            } else {
                screenHeight = context.resources.displayMetrics.heightPixels
                // On the first report the full display height is used. Example: with a display of
                // 2000, a first report gives 2000 minus the input height. A later bottom of 1200
                // with a 150-pixel input reports 1050.
                val y = if (lastBottom == 0) {
                    screenHeight
                } else {
                    bottom
                }
                lastBottom = y
                listener.onAvailableHeightChanged(
                    screenHeight,
                    y - inputView.height
                )
            }
        }

    init {
        setContentView(R.layout.dialog_chat_input_ixmerio)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputView.setOnSendMessageListener(listener.sendMessageListener)
        // Input-view resizes are reported against the last recorded bottom, so the layout and
        // resize paths report from the same reference. Before the first layout, both are the
        // display height, as the layout path uses.
        inputView.setOnHeightChangeListener { height: Int ->
            val displayHeight = context.resources.displayMetrics.heightPixels
            listener.onAvailableHeightChanged(
                if (screenHeight == 0) displayHeight else screenHeight,
                (if (lastBottom == 0) displayHeight else lastBottom) - height
            )
        }
        inputView.etChat.typeface = IxmeRio.chatViewInputBoxTypeface
        inputView.btSend.typeface = IxmeRio.chatViewSendButtonTypeface
    }

    override fun show() {
        try {
            super.show()
            inputView.apply {
                visibility = View.VISIBLE
                etChat.requestFocus()
                // Reports the current input height right away, so the listener gets a value before
                // any layout change happens.
                heightChangeListener?.onHeightChanged(height)
                inputMethodManager?.showSoftInput(etChat, InputMethodManager.SHOW_IMPLICIT)
                if (useBackgroundResource)
                    this.setBackgroundResource(R.drawable.ixmerio_shape_chat_view_background)
                else
                    this.setBackgroundColor(Color.WHITE)
            }
            // Added after super.show() on each show. dismiss removes it, so repeated shows do not
            // stack listeners.
            window?.decorView?.addOnLayoutChangeListener(layoutChangeListener)
        } catch (e: Exception) {
            logError(e)
        }
    }

    override fun dismiss() {
        try {
            super.dismiss()
            window?.decorView?.removeOnLayoutChangeListener(layoutChangeListener)
        } catch (e: Exception) {
            logError(e)
        }
    }

    override fun onBackPressed() {
        dismiss()
        super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        // Resetting here marks the next layout as a first render.
        screenHeight = 0
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        dismiss()
        return super.onTouchEvent(event)
    }
}
