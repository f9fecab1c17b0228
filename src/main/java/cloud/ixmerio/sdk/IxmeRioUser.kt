/*
 * Holds user attributes and flattens them into string query parameters, with extra key-value pairs
 * added through addCustomParameter.
 */
package cloud.ixmerio.sdk

public data class IxmeRioUser(
    var userId: String? = "",
    var userName: String? = null,
    var age: Int? = null,
    var gender: IxmeRioUserGender? = IxmeRioUserGender.Neutral,
) {
    /**
     * userScore and customParameters are declared in the body, so the data class equals, hashCode,
     * toString and copy ignore them.
     */
    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    var userScore:Int? = null

    val customParameters: LinkedHashMap<String, String> = LinkedHashMap()

    fun addCustomParameter(key: String, value: String) {
        customParameters[key] = value
    }

    /**
     * Null fields are left out, and age and score become decimal strings. Custom parameters are
     * added last, so a custom key such as "userId" replaces the built-in value. The result is a
     * HashMap, so the insertion order of customParameters is not kept.
     */
    fun convertQueryParameters(): Map<String, String> {
        val params = HashMap<String, String>()
        userId?.let {
            params["userId"] = it
        }
        userName?.let {
            params["userName"] = it
        }
        gender?.let {
            params["gender"] = it.value
        }
        age?.let {
            params["age"] = "$it"
        }
        userScore?.let {
            params["userScore"] = "$it"
        }
        params.putAll(customParameters)
        return params
    }
}
