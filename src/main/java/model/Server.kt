package model

import com.google.gson.annotations.SerializedName

/**
 * A sync server as stored in the SERVERS rows; login is the token sent with each sync.
 */
data class Server(
    @SerializedName("server_id") val serverId: String,
    @SerializedName("url") val url: String,
    @SerializedName("login") val login: String
)
