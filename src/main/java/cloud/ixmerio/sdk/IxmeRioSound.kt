/*
 * Pairs a sound alias with its URL; equality, hash and string form all use both fields, so two
 * instances holding the same pair act as one key in sets and maps.
 */
package cloud.ixmerio.sdk

internal class IxmeRioSound(val alias: String, val url: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as IxmeRioSound
        if (alias != other.alias) return false
        return url == other.url
    }

    override fun hashCode(): Int {
        return 31 * alias.hashCode() + url.hashCode()
    }

    override fun toString(): String {
        return "IxmeRioSound(alias=$alias, url=$url)"
    }
}
