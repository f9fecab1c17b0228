package cloud.ixmerio.sdk

import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Implemented by the app to receive the player's events; every member does nothing by default.
 */
interface IxmeRioHandler {
    fun changeCampaignStatus(context: Context, status: String) {}
    fun onChangeCampaignStatus(context: Context, status: String) {}
    fun error(context: Context, code: String, message: String) {}
    fun onError(context: Context, code: String, message: String) {}
    fun onSetUserName(payload: JSONObject) {}
    fun campaignInfo(campaignInfo: JSONObject) {}
    fun onCampaignInfo(campaignInfo: JSONObject) {}
    fun onReceivedCommand(context: Context, name: String, payload: JSONObject) {}
    fun navigation(uri: String) {}
    fun navigation(context: Context, uri: String) {}
    fun downloadCoupon(context: Context, couponId: String, callback: IxmeRioHandlerCallback) {}
    fun customAction(context: Context, id: String, type: String, payload: String, callback: IxmeRioHandlerCallback) {}

    /**
     * The intent to share the URL with, or null for the SDK's own share sheet.
     */
    fun shareIntent(context: Context, shareUrl: String): Intent? = null
}
