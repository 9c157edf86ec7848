/*
 * Holds one push notification in which every field is a String. Gson maps JSON to it through the
 * SerializedName keys, and fromMap builds it from a string map. The property names differ from the
 * keys; for example, serverId comes from account_code and type comes from source_code.
 */
package app.push

import com.google.gson.annotations.SerializedName

/**
 * fromMap reads the same keys named in the SerializedName annotations, so the two stay in step.
 */
data class PushMessage(
    @SerializedName("account_code")
    val serverId: String,
    @SerializedName("notification_id")
    val id: String,
    @SerializedName("source_code")
    val type: String,
    @SerializedName("person_id")
    val userId: String,
    @SerializedName("filial_id")
    val filialId: String,
    @SerializedName("notification_kind")
    val kind: String,
    @SerializedName("viewed")
    val viewed: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("note")
    val note: String,
    @SerializedName("uri")
    val uri: String,
    @SerializedName("uri_param")
    val uriParam: String,
    @SerializedName("data")
    val data: String,
    @SerializedName("created_by")
    val createdBy: String,
    @SerializedName("created_on")
    val createdOn: String
) {
    companion object {

        /**
         * A key missing from the map becomes an empty string, so a map holding only title gives a
         * message whose other thirteen fields are empty; no key is required.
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
