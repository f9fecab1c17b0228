package cloud.ixmerio.sdk

/**
 * Handed to the app's coupon and custom action handlers; its results go back to the page.
 */
interface IxmeRioHandlerCallback {
    fun complete() {}

    fun couponResult(success: Boolean, message: String?, couponStatus: IxmeRio.CouponPopupStatus, couponPopupResultAlertType: IxmeRio.CouponPopupResultAlertType?) {}

    fun couponResult(success: Boolean, message: String, couponStatus: String, alertType: String) {}

    fun customActionResult(success: Boolean, message: String?, couponStatus: IxmeRio.CouponPopupStatus, couponPopupResultAlertType: IxmeRio.CouponPopupResultAlertType?) {}

    fun customActionResult(success: Boolean, message: String, couponStatus: String, alertType: String) {}
}
