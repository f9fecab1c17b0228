/*
 * Runs the SDK end to end under Robolectric. It sets up the host side, opens the player, and then
 * replays a scripted page against the JavaScript bridge, printing what passes in each direction.
 * Settings come from system properties with fallbacks, and a printing handler takes the place of
 * the host app. Each script line becomes a reflective bridge call, with its arguments converted by
 * the chosen method's parameter types. After each call the main looper is drained a few times so
 * posted work runs, and any new script the player evaluated in the web view is printed.
 */
package cloud.ixmerio.example

import android.content.Context
import android.content.Intent
import android.os.Looper
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.IxmeRioHandler
import cloud.ixmerio.sdk.IxmeRioHandlerCallback
import cloud.ixmerio.sdk.VideoViewActivity
import cloud.ixmerio.sdk.exoplayer.provider.IxmeRioStethoModuleProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: plays a host app that opens the player, then the page's part from a page script
 * (one JSON array a line: bridge method, then its arguments; "#" starts a comment line).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * A missing or empty system property falls back to the default, so passing a property with no
     * value behaves as if it were not set.
     */
    private fun setting(name: String, default: String) = System.getProperty(name).takeUnless { it.isNullOrEmpty() } ?: default

    /**
     * Every callback only prints. The coupon and custom action callbacks also answer at once, so
     * the player has a result to pass back to the page.
     */
    private val printingHandler = object : IxmeRioHandler {
        override fun changeCampaignStatus(context: Context, status: String) = println("handler: changeCampaignStatus($status)")
        override fun onChangeCampaignStatus(context: Context, status: String) = println("handler: onChangeCampaignStatus($status)")
        override fun error(context: Context, code: String, message: String) = println("handler: error($code, $message)")
        override fun onError(context: Context, code: String, message: String) = println("handler: onError($code, $message)")
        override fun onSetUserName(payload: JSONObject) = println("handler: onSetUserName($payload)")
        override fun campaignInfo(campaignInfo: JSONObject) = println("handler: campaignInfo($campaignInfo)")
        override fun onCampaignInfo(campaignInfo: JSONObject) = println("handler: onCampaignInfo($campaignInfo)")
        override fun onReceivedCommand(context: Context, name: String, payload: JSONObject) = println("handler: onReceivedCommand($name, $payload)")
        override fun navigation(uri: String) = println("handler: navigation($uri)")
        override fun navigation(context: Context, uri: String) = println("handler: navigation(context, $uri)")
        override fun downloadCoupon(context: Context, couponId: String, callback: IxmeRioHandlerCallback) {
            println("handler: downloadCoupon($couponId)")
            callback.couponResult(true, "Coupon $couponId saved", IxmeRio.CouponPopupStatus.HIDE, IxmeRio.CouponPopupResultAlertType.TOAST)
        }
        override fun customAction(context: Context, id: String, type: String, payload: String, callback: IxmeRioHandlerCallback) {
            println("handler: customAction($id, $type, $payload)")
            callback.complete()
        }
        override fun shareIntent(context: Context, shareUrl: String): Intent? = null.also { println("handler: shareIntent($shareUrl)") }
    }

    @Test
    fun run() {
        // Sends Log output to stdout, so the SDK's own log lines appear in order among the prints.
        ShadowLog.stream = System.out
        // The provider is created explicitly under Robolectric before the SDK is initialised.
        Robolectric.setupContentProvider(IxmeRioStethoModuleProvider::class.java)
        val application = RuntimeEnvironment.getApplication()

        IxmeRio.init(setting("accessKey", "example-access-key"), setting("baseUrl", "http://127.0.0.1:8080"))
        IxmeRio.handler = printingHandler
        IxmeRio.play(application, setting("campaignKey", "example-campaign"))

        // play is expected to queue an activity start; if none was queued, the run ends with a
        // message instead of a failure.
        val intent = shadowOf(application).nextStartedActivity ?: return println("The player did not open.")
        println("opened ${intent.component?.className} with ${intent.getStringExtra("url")}")
        // setup takes the activity through its lifecycle to resumed, using the exact intent that
        // play queued.
        val activity = Robolectric.buildActivity(VideoViewActivity::class.java, intent).setup().get()
        val webView = shadowOf(activity.webView)
        // This is the object registered under the bridge name, and every script line is invoked on
        // it.
        val bridge = webView.getJavascriptInterface("IxmeRioAppInterface")

        var sent: String? = null
        // Blank lines and lines starting with # are skipped; every other line must parse as a JSON
        // array.
        File(setting("page", "stubs/player-page.jsonl")).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            val call = JSONArray(line)
            // The method is matched by name and by a parameter count equal to the array length
            // minus one. If nothing matches, first throws. If two overloads have the same count,
            // whichever reflection lists first is used.
            val method = bridge.javaClass.methods.first { it.name == call.getString(0) && it.parameterCount == call.length() - 1 }
            // Parameter i reads array element i+1. JSON null gives null, the int, float and
            // boolean primitives use their typed getters, and every other type is read as a
            // string.
            val arguments = method.parameterTypes.mapIndexed { index, type ->
                when {
                    call.isNull(index + 1) -> null
                    type == Int::class.javaPrimitiveType -> call.getInt(index + 1)
                    // The number is read as a double and then narrowed, so 12.5 in the script
                    // reaches a Float parameter as 12.5f.
                    type == Float::class.javaPrimitiveType -> call.getDouble(index + 1).toFloat()
                    type == Boolean::class.javaPrimitiveType -> call.getBoolean(index + 1)
                    else -> call.getString(index + 1)
                }
            }
            println("page -> ${method.name}${arguments.joinToString(", ", "(", ")")}")
            // A non-null return value is what the page would get back from a synchronous bridge
            // call.
            method.invoke(bridge, *arguments.toTypedArray())?.let { println("page <- $it") }
            // Five rounds of draining the main looper, with short sleeps between them, give work
            // that other threads post back a chance to land before the script is read.
            repeat(5) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // A script is printed only when it differs from the one printed before, so repeated
            // evaluations of the same script are not echoed.
            webView.lastEvaluatedJavascript?.takeIf { it != sent }?.let { sent = it; println("player -> $it") }
        }
        println("last script sent to the page: ${webView.lastEvaluatedJavascript}")
    }
}
