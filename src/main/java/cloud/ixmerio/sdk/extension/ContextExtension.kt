/*
 * Activity and Context extensions for reading screen geometry, showing confirmation dialogs and
 * switching system bars on or off. Rotation comes from the window's display, and bar heights come
 * from framework resources looked up by name. Both dialogs cannot be cancelled, so they close only
 * through their buttons. hideSystemBars and showSystemBars are a pair: the first lets content draw
 * behind the bars and hides them, and the second undoes both.
 */
package cloud.ixmerio.sdk.extension

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import cloud.ixmerio.sdk.R

/**
 * Returns the display's Surface rotation constant, 0 to 3 for 0 to 270 degrees.
 */
internal fun Activity.getDisplayRotation(): Int {
    val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The window's display: an AppCompat activity's own context may have none and throw.
        this.window.decorView.display
    } else {
        // Before API 30 the rotation comes from the window manager's default display.
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay
    }

    // With no display the result is 0, the same value as ROTATION_0.
    return display?.rotation ?: 0
}


internal fun Context.getStatusBarHeight(): Int {
    // getIdentifier returns 0 when the resource does not exist, so the height then falls back to
    // 0.
    val statusResourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (statusResourceId > 0) {
        this.resources.getDimensionPixelSize(statusResourceId)
    } else {
        0
    }
}

internal fun Activity.getNavigationBarHeight(): Int {
    val navigationResourceId = this.resources.getIdentifier("config_showNavigationBar", "bool", "android")
    var navigationBarHeight = 0

    // The height is read only when the framework flag says a navigation bar is shown; otherwise it
    // stays 0.
    if(this.resources.getBoolean(navigationResourceId)){
        val navigationResourceIdHeightId = this.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // getDimensionPixelOffset truncates to whole pixels, while the status bar height above
        // uses getDimensionPixelSize, which rounds.
        navigationBarHeight = this.resources.getDimensionPixelOffset(navigationResourceIdHeightId)
    }

    return navigationBarHeight
}


internal fun Activity.showConfirmDialog(
    msg: String?,
    onConfirmClick: (() -> Unit)? = null
) {

    // No dialog is shown for an activity that is already finishing.
    if (isFinishing) return

    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
    builder.setMessage(msg)
    // The callback runs before the dialog is dismissed, and a null callback only dismisses it.
    builder.setPositiveButton(R.string.ixmerio_dialog_confirm) { dialog: DialogInterface, _: Int ->
        onConfirmClick?.let {
            it()
        }
        dialog.dismiss()
    }
    // Back presses and outside touches do not close the dialog, so the button is the only way out.
    builder.setCancelable(false)
    val alertDialog = builder.create()
    alertDialog.show()
}

internal fun Activity.showConfirmCancelDialog(
    msg: String?,
    onConfirmClick: (() -> Unit)? = null,
    onCancelClick: (() -> Unit)? = null
) {

    if (isFinishing) return

    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
    builder.setMessage(msg)
    builder.setPositiveButton(R.string.ixmerio_dialog_confirm) { dialog: DialogInterface, _: Int ->
        onConfirmClick?.let {
            it()
        }
        dialog.dismiss()
    }
    // Cancel works the same way as confirm: its callback runs first, then the dialog is dismissed.
    builder.setNegativeButton(R.string.ixmerio_dialog_cancel) { dialog: DialogInterface, _: Int ->
        onCancelClick?.let {
            it()
        }
        dialog.dismiss()
    }
    builder.setCancelable(false)
    val alertDialog = builder.create()
    alertDialog.show()
}
internal fun Activity.isAutoRotationEnabled(): Boolean {
    // ACCELEROMETER_ROTATION is 1 when auto-rotate is on. getInt without a default throws
    // SettingNotFoundException if the setting is missing.
    return Settings.System.getInt(this.contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 1
}

internal fun Activity.hideSystemBars() {

    // Below API 30 the legacy visibility flags are set as well. IMMERSIVE_STICKY keeps the bars
    // hidden after a swipe reveals them.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
    // With fitting turned off, content is laid out behind the status and navigation bars.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    ViewCompat.getWindowInsetsController(window.decorView)?.apply {
        // A swipe shows the bars only briefly, and they then hide again.
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsetsCompat.Type.systemBars())
    }

}

internal fun Activity.showSystemBars() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
    // Content is laid out inside the system bars again, which undoes hideSystemBars.
    WindowCompat.setDecorFitsSystemWindows(window, true)
    ViewCompat.getWindowInsetsController(window.decorView)?.apply {
        show(WindowInsetsCompat.Type.systemBars())
    }

}
