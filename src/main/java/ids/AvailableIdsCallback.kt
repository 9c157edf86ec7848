/*
 * Reports the outcome of an ids file update, with an error message on failure.
 */
package ids

interface AvailableIdsCallback {
    fun onSuccess()
    fun onError(error: String)
}
