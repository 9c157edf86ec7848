package entity

/**
 * A row of auto_send_setting: the server that receives the uploads.
 */
data class AutoSendServer(val id: String, val url: String, val token: String)
