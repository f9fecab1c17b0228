package cloud.ixmerio.sdk

/**
 * Passes the results of a coupon download to the web view, tagging each call with the coupon id
 * given at construction. Every method forwards to the presenter's shared WebViewCallback.
 */
internal class VideoViewPresenterDownloadCouponCallback(
    private val presenter: VideoViewPresenter,
    private val couponId: String
): IxmeRioHandlerCallback {
    override fun complete() {
        presenter.getWebViewCallback()
            .completeDownloadCoupon(couponId)
    }

    override fun couponResult(
        success: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        couponPopupResultAlertType: IxmeRio.CouponPopupResultAlertType?
    ) {
        presenter.getWebViewCallback()
            .sendDownloadCouponResult(couponId,success,message, couponStatus,couponPopupResultAlertType)
    }

    /**
     * Takes raw strings in place of the enums and sends them through the WithType variant.
     */
    override fun couponResult(
        success: Boolean,
        message: String,
        couponStatus: String,
        alertType: String
    ) {
        presenter.getWebViewCallback()
            .sendDownloadCouponResultWithType(couponId,success,message, couponStatus,alertType)
    }
}
