package app.push

import y9.c_2

/**
 * fromMap reads the same keys named in the c_2 annotations, so the two stay in step.
 */
data class PushMessage(
    @c_2("account_code")
    val serverId: String,
    @c_2("notification_id")
    val id: String,
    @c_2("source_code")
    val type: String,
    @c_2("person_id")
    val userId: String,
    @c_2("filial_id")
    val filialId: String,
    @c_2("notification_kind")
    val kind: String,
    @c_2("viewed")
    val viewed: String,
    @c_2("title")
    val title: String,
    @c_2("note")
    val note: String,
    @c_2("uri")
    val uri: String,
    @c_2("uri_param")
    val uriParam: String,
    @c_2("data")
    val data: String,
    @c_2("created_by")
    val createdBy: String,
    @c_2("created_on")
    val createdOn: String
) {
    companion object {

        /**
         * A missing key becomes an empty string, so no field is ever null; keys not listed are
         * ignored. Values stay text, so "viewed" is not parsed.
         */
        fun fromMap(data: Map<String, String>): PushMessage {
            return PushMessage(
                data["account_code"] ?: "",
                data["notification_id"] ?: "",
                data["source_code"] ?: "",
                data["person_id"] ?: "",
                data["filial_id"] ?: "",
                data["notification_kind"] ?: "",
                data["viewed"] ?: "",
                data["title"] ?: "",
                data["note"] ?: "",
                data["uri"] ?: "",
                data["uri_param"] ?: "",
                data["data"] ?: "",
                data["created_by"] ?: "",
                data["created_on"] ?: ""
            )
        }
    }
}
