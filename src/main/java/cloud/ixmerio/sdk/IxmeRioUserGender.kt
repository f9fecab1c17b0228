/*
 * The user genders, each carrying its own lowercase string value.
 */
package cloud.ixmerio.sdk

enum class IxmeRioUserGender(val value: String) {
    Male("male"),
    Female("female"),
    Neutral("neutral"),
}
