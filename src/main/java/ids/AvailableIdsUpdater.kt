/*
 * Runs one file copy per start call on a new thread and reports the result through the callback.
 */
package ids

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException

/**
 * Copies the temp ids file over the kept one off the main thread; the callback runs on the main
 * looper.
 */
class AvailableIdsUpdater(
    private val tempFile: File,
    private val target: File,
    private val callback: AvailableIdsCallback
) {
    fun start() {
        val handler = Handler(Looper.getMainLooper())
        Thread {
            try {
                tempFile.copyTo(target, overwrite = true)
                handler.post { callback.onSuccess() }
            } catch (e: IOException) {
                // A missing source or a failed write arrives as an IOException; a null message
                // falls back to toString.
                handler.post { callback.onError(e.message ?: e.toString()) }
            }
        }.start()
    }
}
