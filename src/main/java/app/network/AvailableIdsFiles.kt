/*
 * Builds the per-server, per-filial file inside a data folder under the app's files directory and
 * creates that folder when it is missing; the path variant returns the same location as a string.
 */
package app.network

import android.content.Context
import java.io.File

class AvailableIdsFiles {

    companion object {
        fun getAvailableIdsFile(appContext: Context, serverId: String, filialId: Int): File {
            val f = File(appContext.filesDir, "data")
            if (!f.exists()) f.mkdirs()
            // For example, serverId "s1" and filialId 7 give data/s1#7_available_ids.txt.
            return File(f, serverId.toString() + "#" + filialId + "_available_ids.txt")
        }

        fun getAvailableIdsPath(appContext: Context, serverId: String, filialId: Int): String {
            return getAvailableIdsFile(appContext, serverId, filialId).path
        }
    }
}
