/*
 * Holds one log event (name, feature, optional campaign key, optional parameter map) and converts
 * it to a JSONObject; Feature pairs each of its three constants with a text value.
 */
package cloud.ixmerio.sdk

import org.json.JSONObject

class IxmeRioLog {
    data class Data(
        val name: String,
        val feature: String,
        val campaignKey: String?,
        val parameter: Map<String, Any?>?,
    ) {
        fun toJSONObject(): JSONObject {
            return JSONObject().apply {
                put("name", name)
                put("feature", feature)
                // org.json removes a key when put is given a null value, so a null campaignKey or
                // parameter is left out of the resulting object.
                put("campaignKey", campaignKey)
                put(
                    "parameter",
                    parameter?.let {
                        JSONObject(
                            it
                        )
                    }
                )
            }
        }
    }

    enum class Feature(val text: String) {
        CLICK("click"),
        SHOW("show"),
        ACTION("action"),
    }

}
