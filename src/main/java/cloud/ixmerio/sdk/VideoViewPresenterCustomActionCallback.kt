/*
 * Passes the results of a custom action to the web view, tagging each call with the action id
 * given at construction. Every method forwards to the presenter's shared WebViewCallback. The enum
 * overload passes typed coupon status and alert type, while the string overload passes raw strings
 * to the WithType variant.
 */
package cloud.ixmerio.sdk

internal class VideoViewPresenterCustomActionCallback(
    private val presenter: VideoViewPresenter,
    private val id: String
): IxmeRioHandlerCallback {
    override fun complete() {
        presenter.getWebViewCallback()
            .completeCustomAction(id)
    }

    override fun customActionResult(
        success: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        couponPopupResultAlertType: IxmeRio.CouponPopupResultAlertType?
    ) {
        presenter.getWebViewCallback()
            .sendCustomActionResult(id,success,message, couponStatus,
                couponPopupResultAlertType)
    }

    override fun customActionResult(
        success: Boolean,
        message: String,
        couponStatus: String,
        alertType: String
    ) {
        presenter.getWebViewCallback()
            .sendCustomActionResultWithType(id,success,message,
                couponStatus, alertType)
    }
}
