/*
 * Keeps a JSON array of time and state records under one preferences key. start logs the
 * provider's current state, the enable and disable callbacks log switches, getData returns the
 * array as maps, and clear drops it. Every read-modify-write runs in a synchronized method of the
 * one shared instance, so concurrent records don't overwrite each other.
 */
package status

import android.content.Context
import android.location.LocationManager
import org.json.JSONArray
import org.json.JSONObject
import util.DateFormats
import java.util.Date

/**
 * Log of GPS provider switches, kept in SharedPreferences until a status upload succeeds.
 */
class GpsStatus private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("gps_status", Context.MODE_PRIVATE)

    fun start() {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        record(lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
    }

    fun onGpsEnabled() = record(true)

    fun onGpsDisabled() = record(false)

    @Synchronized
    fun getData(): List<Map<String, Any>> {
        val log = load()
        return (0 until log.length()).map { i ->
            val entry = log.getJSONObject(i)
            mapOf("time" to entry.getString("time"), "state" to entry.getBoolean("state"))
        }
    }

    @Synchronized
    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    // Appends only when the state differs from the last one logged.
    @Synchronized
    private fun record(enabled: Boolean) {
        val log = load()
        // Example: when the last state is true, record(true) adds nothing and record(false)
        // appends one entry, so repeated start calls don't duplicate records.
        if (log.length() > 0 && log.getJSONObject(log.length() - 1).getBoolean("state") == enabled) return
        log.put(JSONObject().put("time", DateFormats.format(Date(), "dd.MM.yyyy HH:mm:ss")).put("state", enabled))
        prefs.edit().putString(KEY, log.toString()).apply()
    }

    /**
     * When nothing is stored, the default text parses to an empty array.
     */
    private fun load() = JSONArray(prefs.getString(KEY, "[]"))

    companion object {
        private const val KEY = "gps_data"
        private var instance: GpsStatus? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): GpsStatus =
            instance ?: GpsStatus(context.applicationContext).also { instance = it }
    }
}
