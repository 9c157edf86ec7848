/*
 * Holds an immutable server id, key and value; create is a static factory that Java can call as
 * PrefEntry.create.
 */
package pref

/**
 * One tb_ref_tables row: key is the row's code column.
 */
class PrefEntry(val serverId: String, val key: String, val value: String) {
    companion object {
        @JvmStatic
        fun create(serverId: String, key: String, value: String): PrefEntry {
            return PrefEntry(serverId, key, value)
        }
    }
}
