/*
 * Serializable record of a filial's last sync, converted to a plain map for the Flutter side.
 */
package model

import com.google.gson.annotations.SerializedName

/**
 * The files and log of a filial's last sync, stored in the SYNC_INFO rows and sent to Dart.
 */
data class FilialSyncInfo(
    @SerializedName("server_id") val serverId: String,
    @SerializedName("filial_id") val filialId: Int,
    @SerializedName("tape_file_path") val tapeFilePath: String,
    @SerializedName("entry_file_path") val entryFilePath: String,
    @SerializedName("auto_sync_log_id") val autoSyncLogId: String,
    @SerializedName("extra_tape_file_path") val extraTapeFilePath: String,
    @SerializedName("available_ids_file_path") val availableIdsFilePath: String
) {
    /**
     * The keys repeat the SerializedName values, so the map sent over uses the same field names as
     * the stored JSON; filialId goes in as a boxed Int.
     */
    val result: Map<String, Any>
        get() = mapOf(
            "server_id" to serverId,
            "filial_id" to filialId,
            "tape_file_path" to tapeFilePath,
            "entry_file_path" to entryFilePath,
            "auto_sync_log_id" to autoSyncLogId,
            "extra_tape_file_path" to extraTapeFilePath,
            "available_ids_file_path" to availableIdsFilePath
        )
}
