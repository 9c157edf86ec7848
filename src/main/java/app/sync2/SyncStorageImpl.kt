/*
 * Implements SyncStorage on a key–value table reached through the database's refTableDao, plus a
 * separate log DAO. Each row is found by a server id and a code naming the kind of data;
 * per-filial data uses the id "serverId#filialId", and the global flag uses "-1". Objects are
 * stored as Gson JSON and times as decimal strings. Missing rows or empty values mostly yield
 * null, 0, an empty string or false.
 */
package app.sync2

import android.content.Context
import com.google.gson.Gson
import model.FilialSetting
import model.FilialSyncInfo
import model.Server
import uz.greenwhite.auto_sync.ref.AutoSyncDatabase

class SyncStorageImpl(private val db: AutoSyncDatabase) :
    SyncStorage {
    private val globalKey = "-1"

    private val filialSettingsTable = "FILIAL_SETTINGS"

    private val serversTable = "SERVERS"

    private val lastStampTable = "LASTSTAMP"

    private val syncInfoTable = "SYNC_INFO"

    private val lastSyncTimeKey = "FILIAL_LAST_SYNC_TIME"

    private val sendingSeparateKey = "DISABLE_SENDING_ENTITIES_SEPARATELY"

    private val gson: Gson by lazy { Gson() }
    /**
     * Both DAOs are fetched lazily, so the database is only asked for them on first use.
     */
    private val refDao: RefTableDaoBase by lazy { db.refTableDao }
    private val logDao: AutoSyncLogDaoBase by lazy { db.logDao }

    override fun findServer(ctx: Context, serverId: String?): Server? {
        if (serverId == null || serverId.isEmpty()) return null
        return refDao.findByServerIdAndCode(serverId, serversTable)?.run {
            if (!value.isNullOrEmpty())
                Gson().fromJson(value, Server::class.java)
            else
                null
        }
    }

    override fun saveSyncInfo(syncInfo: FilialSyncInfo) {
        // The key joins server and filial with '#', so server "s1" and filial 7 give "s1#7";
        // loadSyncInfo reads back the same key.
        refDao.upsert(
            RefTable.create(
                "${syncInfo.serverId}#${syncInfo.filialId}",
                syncInfoTable,
                gson.toJson(syncInfo)
            ),
            true
        )
    }

    override fun saveLog(log: SyncLog) {
        logDao.insert(log)
    }

    override fun getLastSyncTime(serverId: String, filialId: Int): Long {
        return refDao.findByServerIdAndCode("${serverId}#$filialId", lastSyncTimeKey)
            ?.run {
                if (value.isNotEmpty())
                    // An unparsable number gives null here, which the elvis below turns into 0,
                    // just as an empty value or a missing row does.
                    value.toLongOrNull()
                else 0L
            }
            ?: 0L
    }

    override fun loadSyncInfo(serverId: String, filialId: Int): FilialSyncInfo? {
        return refDao.findByServerIdAndCode("${serverId}#$filialId", syncInfoTable)
            ?.run {
                if (value.isNotEmpty())
                    gson.fromJson(value, FilialSyncInfo::class.java)
                else
                    null
            }
    }

    override fun listFilials(serverId: String): List<FilialSetting> {
        // All filial settings are read and parsed, then filtered by server in memory, so the work
        // grows with the filials of every server.
        return refDao.findByCode(filialSettingsTable).filter {
            !it.value.isNullOrEmpty()
        }.map {
            gson.fromJson(it.value, FilialSetting::class.java)
        }.filter {
            it.serverId == serverId
        }
    }

    override fun listServers(): List<Server> {
        return refDao.findByCode(serversTable).filter {
            !it.value.isNullOrEmpty()
        }.map {
            gson.fromJson(it.value, Server::class.java)
        }
    }

    override fun saveLastSyncTime(serverId: String, filialId: Int, currentTime: Long) {
        refDao.upsert(
            RefTable.create(
                "${serverId}#$filialId",
                lastSyncTimeKey,
                currentTime.toString()
            ),
            true
        )
    }

    override fun isSendingEntitiesSeparatelyDisabled(): Boolean {
        return try {
            // Only the exact value "Y" counts as disabled; a missing row compares null with "Y"
            // and gives false.
            refDao.findByServerIdAndCode(globalKey, sendingSeparateKey)?.run {
                value
            } == "Y"
        } catch (ex: Exception) {
            // Any storage error is printed and treated as not disabled.
            ex.printStackTrace()
            false
        }
    }

    override fun getLastStamp(ctx: Context, serverId: String?, filialId: Int?): String {
        // Without a server id or filial id there is no key to look up, so the empty string also
        // stands for no stamp.
        if (serverId == null || serverId.isEmpty() || filialId == null)
            return ""
        return refDao.findByServerIdAndCode("${serverId}#$filialId", lastStampTable)?.run {
            value
        } ?: ""
    }

}
