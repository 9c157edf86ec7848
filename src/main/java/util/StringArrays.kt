/*
 * Joins the items with the separator; a null item appears as the text null.
 */
package util

object StringArrays {
    @JvmStatic
    fun join(separator: String, vararg items: String?) = items.joinToString(separator)

    @JvmStatic
    fun joinList(separator: String, items: Collection<String?>) = items.joinToString(separator)
}
