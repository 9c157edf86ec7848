/*
 * One process-wide instance holds the listeners; AutoSyncSetup dispatches to it after each
 * scheduled sync succeeds.
 */
package syncevents

import app.sync2.SyncInfo
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each finished scheduled sync to the registered listeners.
 */
class SyncRegistry {
    companion object {
        val instance = SyncRegistry()
    }

    private val listeners = CopyOnWriteArrayList<SyncListener>()

    fun addListener(listener: SyncListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: SyncListener) {
        listeners.remove(listener)
    }

    fun clear() {
        listeners.clear()
    }

    fun dispatch(syncInfo: SyncInfo) {
        // Iterates a snapshot, so a listener may remove itself during dispatch.
        listeners.forEach { it.onSyncInfo(syncInfo) }
    }
}
