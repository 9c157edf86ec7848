/*
 * Called by PrefDao.save with each entry saved under the key it registered for.
 */
package pref

interface PrefListener {
    fun onSave(element: PrefEntry)
}
