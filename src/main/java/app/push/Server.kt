/*
 * Mutable server record mapped by Gson; equals, hashCode and toString all cover serverId,
 * serverUrl and token.
 */
package app.push

import com.google.gson.annotations.SerializedName

class Server {
    @SerializedName("server_id")
    var serverId: String = ""

    @SerializedName("server_url")
    var serverUrl: String? = null

    @SerializedName("token")
    var token: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Server) return false

        if (serverId != other.serverId) return false
        if (serverUrl != other.serverUrl) return false
        if (token != other.token) return false

        return true
    }

    /**
     * Combines the fields with multiplier 31 and counts a null serverUrl or token as 0, so objects
     * that are equal hash alike.
     */
    override fun hashCode(): Int {
        var result = serverId.hashCode()
        result = 31 * result + (serverUrl?.hashCode() ?: 0)
        result = 31 * result + (token?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Server(serverId=$serverId, serverUrl=$serverUrl, token=$token)"
    }
}
