/*
 * Value object for one reference row, with a static factory for Java callers.
 */
package app.sync2

/**
 * One tb_ref_tables row; code names the logical table (SERVERS, LASTSTAMP, SYNC_INFO, ...).
 */
class RefTable(val serverId: String, val code: String, val value: String) {
    companion object {
        @JvmStatic
        fun create(serverId: String, code: String, value: String) = RefTable(serverId, code, value)
    }

    val tableName: String
        get() = code

    /**
     * The keys match the tb_ref_tables column names, each mapped to its property.
     */
    val arguments: Map<String, Any>
        get() = mapOf("server_id" to serverId, "code" to code, "value" to value)
}
