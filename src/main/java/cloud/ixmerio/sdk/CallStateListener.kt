package cloud.ixmerio.sdk

import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import cloud.ixmerio.sdk.extension.logDebug
import cloud.ixmerio.sdk.extension.logError

@Suppress("DEPRECATION")
internal class CallStateListener(private val activity: VideoViewActivity) : PhoneStateListener() {
    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        when (state) {
            // Device call state: No activity.
            TelephonyManager.CALL_STATE_IDLE -> {
                // Idle means no call, so call handling ends.
                activity.presenter.handleCallEnded()
            }
            // Device call state: Ringing. A new call arrived and is
            // ringing or waiting. In the latter case, another call is
            // already active.
            TelephonyManager.CALL_STATE_RINGING -> {
                val presenter = activity.presenter
                try {
                    // If zen_mode is missing, the error is logged and audio is left alone. Audio
                    // loss is handled only when the value is 0.
                    val zenMode = Settings.Global.getInt(presenter.context.contentResolver, "zen_mode")
                    logDebug("zenMode[$zenMode]")
                    if (zenMode == 0) {
                        presenter.handleAudioLoss()
                    }
                } catch (e: Settings.SettingNotFoundException) {
                    logError(e)
                }
            }
            // A call is dialing, active or on hold
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                activity.presenter.let {
                    // Only notifies the view when isReplay is exactly false; null does nothing.
                    if (it.isReplay == false) {
                        it.view.pauseVideo()
                    }
                }
            }
        }
    }
}
