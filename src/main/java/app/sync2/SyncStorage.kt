/*
 * Declares the storage operations the sync code uses for servers, filial settings, sync state,
 * stamps and logs, and hands out one shared implementation.
 */
package app.sync2

import android.content.Context
import model.FilialSetting
import model.FilialSyncInfo
import model.Server
import uz.greenwhite.auto_sync.ref.AutoSyncDatabase

interface SyncStorage {
    companion object {
        private var instance: SyncStorage? = null

        @Throws(Exception::class)
        fun getStorage(database: AutoSyncDatabase?): SyncStorage {
            // The first successful call fixes the instance; later calls return it and ignore their
            // database argument, and a null database only throws while no instance exists yet.
            val current = instance
            if (current != null) {
                return current
            }
            if (database != null) {
                return SyncStorageImpl(database).also {
                    instance = it
                }
            } else {
                throw Exception("AutoSyncDatabase must be not null")
            }
        }
    }

    fun findServer(ctx: Context, id: String?): Server?
    fun getLastStamp(ctx: Context, serverId: String?, filialId: Int?): String
    fun saveSyncInfo(syncInfo: FilialSyncInfo)
    fun saveLog(log: SyncLog)
    fun getLastSyncTime(serverId: String, filialId: Int): Long
    fun loadSyncInfo(serverId: String, filialId: Int): FilialSyncInfo?
    fun listFilials(serverId: String): List<FilialSetting>
    fun listServers(): List<Server>
    fun saveLastSyncTime(serverId: String, filialId: Int, currentTime: Long)
    fun isSendingEntitiesSeparatelyDisabled(): Boolean
}
