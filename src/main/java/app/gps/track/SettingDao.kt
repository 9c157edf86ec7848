/*
 * Storage contract for tracking settings: insert, read all or by client id, and delete.
 */
package app.gps.track

import entity.GpsTrackSetting

interface SettingDao {
    fun insert(setting: GpsTrackSetting)
    fun getAll(): List<GpsTrackSetting>
    fun getByClientId(clientId: String): List<GpsTrackSetting>
    fun deleteByServerId(serverId: String)
}
