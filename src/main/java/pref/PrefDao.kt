/*
 * Stores PrefEntry values through the subclass's find and insert. save inserts first, then calls
 * the listeners registered under the entry's key in the order they were added.
 */
package pref

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class PrefDao {
    private val listeners = ConcurrentHashMap<String, MutableList<PrefListener>>()

    abstract fun find(serverId: String, code: String): PrefEntry?

    abstract fun insert(entry: PrefEntry)

    /**
     * Inserts the entry, then tells the listeners of its key.
     */
    fun save(entry: PrefEntry) {
        insert(entry)
        listeners[entry.key]?.forEach { it.onSave(entry) }
    }

    fun addListener(key: String, listener: PrefListener) {
        // The list is copied on write, so save can iterate it while another thread adds a
        // listener.
        listeners.getOrPut(key) { CopyOnWriteArrayList() }.add(listener)
    }
}
