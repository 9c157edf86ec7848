package model

import com.google.gson.annotations.SerializedName

/**
 * A filial's auto-sync setting as stored in the FILIAL_SETTINGS rows; the interval is in minutes.
 */
data class FilialSetting(
    @SerializedName("server_id") val serverId: String,
    @SerializedName("filial_id") val filialId: Int,
    @SerializedName("project_code") val projectCode: String,
    @SerializedName("auto_sync_interval") val autoSyncInterval: Long
)
