/*
 * Shows a zero-width, full-height popup that brings up the soft keyboard and resizes with it, so
 * its content container's height follows the space the keyboard leaves. Callers use postShow,
 * which defers display to the anchor's message queue.
 */
package cloud.ixmerio.sdk.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager.LayoutParams
import android.widget.PopupWindow
import cloud.ixmerio.sdk.R

internal class KeyboardHeightProviderForPreview(
    context: Context,
    private val anchor: View?,
): PopupWindow(
    context,
) {
    internal val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { }

    internal val contentContainer: View

    init {
        contentView = View.inflate(context, R.layout.popup_window_ixmerio, null)
        contentContainer = contentView.findViewById(R.id.container)
        // ADJUST_RESIZE makes the popup shrink when the keyboard opens, while STATE_VISIBLE asks
        // for the keyboard to appear.
        this.softInputMode = LayoutParams.SOFT_INPUT_STATE_VISIBLE or LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        this.inputMethodMode = INPUT_METHOD_NEEDED
        this.width = 0
        this.height = LayoutParams.MATCH_PARENT
    }

    fun postShow() {
        // With a null anchor nothing is posted, so the popup never shows.
        anchor?.post(this::show)
    }

    private fun show() {
        contentContainer.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        // The isShowing check keeps a repeat call from showing the popup a second time.
        if (!isShowing) {
            this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0)
        }
    }
}
