/*
 * Walks the servers and filials in SyncStorage and passes each due filial's login, project, filial
 * and last stamp to SyncWorker. Each worker's success is turned into a SyncInfo and broadcast
 * through SyncRegistry.instance.
 */
package setup

import android.content.Context
import android.util.Log
import app.sync2.SyncInfo
import app.sync2.SyncStorage
import syncevents.SyncRegistry
import uz.greenwhite.auto_sync.ref.AutoSyncDatabase
import uz.greenwhite.auto_sync.worker.SyncWorker

/**
 * Runs at app start on the main thread: drops expired sync logs and enqueues a scheduled sync
 * for every stored filial whose interval has passed since its last sync.
 */
object AutoSyncSetup {
    @JvmStatic
    fun attachTo(context: Context) {
        val app = context.applicationContext
        try {
            val db = AutoSyncDatabase.getInstance(app)
            db.logDao.deleteExpired()
            val st = SyncStorage.getStorage(db)
            val now = System.currentTimeMillis()
            for (server in st.listServers()) {
                for (fs in st.listFilials(server.serverId)) {
                    // The interval is in minutes. With an interval of 30 and a last sync 20
                    // minutes ago, 1,200,000 ms is compared with 1,800,000 ms, so that filial is
                    // skipped.
                    if (now - st.getLastSyncTime(server.serverId, fs.filialId) < fs.autoSyncInterval * 60_000L) {
                        continue
                    }
                    SyncWorker.enqueue(
                        app,
                        server.serverId,
                        server.url,
                        server.login,
                        fs.projectCode,
                        fs.filialId,
                        st.getLastStamp(app, server.serverId, fs.filialId),
                        fromSchedule = true,
                        onSuccess = { r -> SyncRegistry.instance.dispatch(SyncInfo.create(r.serverId, r.filialId)) }
                    )
                }
            }
        } catch (e: Exception) {
            // One failure ends the loop for all remaining filials; it is only logged, so startup
            // goes on.
            Log.e("error", e.toString())
        }
    }
}
