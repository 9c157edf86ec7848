/*
 * Storage contract for upload server rows, keyed by server id.
 */
package app.gps.track

import entity.AutoSendServer

interface AutoSendSettingDao {
    fun insert(server: AutoSendServer)
    fun getAll(): List<AutoSendServer>
    fun delete(id: String)
}
