/*
 * Turns a setting's text fields into a work window and minimum distance and time, with defaults
 * for null or non-numeric values.
 */
package entity

import java.util.Calendar

/**
 * A row of gps_track_setting; distance is in metres and intervalTime in seconds.
 */
data class GpsTrackSetting(
    val clientId: String,
    val filialId: String,
    val distance: String?,
    val intervalTime: String?,
    val beginTime: String?,
    val endTime: String?,
    val workDaysCount: String?,
    val updatedAt: Long
) {
    /** Now is a work day (Monday = 1 … Sunday = 7, up to workDaysCount) within [beginTime, endTime]. */
    val isActive: Boolean
        get() {
            val now = Calendar.getInstance()
            // DAY_OF_WEEK runs Sunday = 1 … Saturday = 7; the shift maps Monday 2 to 1 and Sunday
            // 1 to (1 + 5) % 7 + 1 = 7.
            val weekday = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
            val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            // A missing count allows all seven days, while 5 allows Monday to Friday. A begin
            // after the end gives an empty range, so no minute matches.
            return weekday <= (workDaysCount?.toIntOrNull() ?: 7) &&
                minute in minuteOf(beginTime, 0)..minuteOf(endTime, 23 * 60 + 59)
        }

    val isTracking: Boolean
        get() = (distance?.toIntOrNull() ?: 0) > 0 && (intervalTime?.toIntOrNull() ?: 0) > 0

    val minDistance: Int
        get() = distance?.toIntOrNull() ?: 10000

    val minTime: Int
        get() = intervalTime?.toIntOrNull() ?: 3600

    // "H[:mm[:ss]]" as minute of day.
    private fun minuteOf(time: String?, default: Int): Int {
        // A null or non-numeric hour gives the default; "8:30" gives 8 × 60 + 30 = 510, and
        // seconds are ignored.
        val parts = time?.split(":") ?: return default
        val hour = parts[0].trim().toIntOrNull() ?: return default
        return hour * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0)
    }
}
