/*
 * Receives each SyncInfo passed to SyncRegistry.dispatch.
 */
package syncevents

import app.sync2.SyncInfo

interface SyncListener {
    fun onSyncInfo(syncInfo: SyncInfo)
}
