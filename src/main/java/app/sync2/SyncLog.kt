/*
 * Holds one sync log as a row of strings and stamps it with an expiry date one month after the
 * current time. create passes its arguments straight through, renaming logId to autoSyncLogId and
 * batteryInfo to batteryLevel, and fills expiryTime from the device calendar in the default time
 * zone. toMap turns the record into a string map with snake_case keys.
 */
package app.sync2

import java.util.Calendar
import java.util.Locale

/**
 * Every value is already a string, so absent numbers arrive as empty strings, as SyncInfo.toLog
 * produces them.
 */
class SyncLog(
    val autoSyncLogId: String,
    val serverId: String,
    val filialId: String,
    val jobRequestTime: String,
    val jobStartTime: String,
    val entriesCount: String,
    val bodySizeByte: String,
    val resultDataSizeByte: String,
    val statusCode: String,
    val networkType: String,
    val batteryLevel: String,
    val errorMessage: String,
    val timeZone: String,
    val stacktrace: String,
    val jobEndTime: String,
    val syncKind: String,
    val expiryTime: String,
    val extraSyncStatusCode: String,
    val extraSyncErrorMessage: String
) {
    companion object {
        fun create(
            logId: String,
            serverId: String,
            filialId: String,
            jobRequestTime: String,
            jobStartTime: String,
            entriesCount: String,
            bodySizeByte: String,
            resultDataSizeByte: String,
            statusCode: String,
            networkType: String,
            batteryInfo: String,
            errorMessage: String,
            timeZone: String,
            stacktrace: String,
            jobEndTime: String,
            syncKind: String,
            extraSyncStatusCode: String,
            extraSyncErrorMessage: String
        ): SyncLog {
            // The log expires one month from now
            val nextMonthCalendar = Calendar.getInstance().also {
                // Calendar.add rolls the year over and clamps the day to the target month, so 31
                // January gives the last day of February and any day in December gives January of
                // the next year.
                it.add(Calendar.MONTH, 1)
            }

            val year = nextMonthCalendar.get(Calendar.YEAR)
            // Calendar.MONTH counts from zero, so adding one makes January 1 and December 12, the
            // range formatExpiry expects for its two-digit month.
            val month = nextMonthCalendar.get(Calendar.MONTH) + 1
            val day = nextMonthCalendar.get(Calendar.DAY_OF_MONTH)

            return SyncLog(
                logId,
                serverId,
                filialId,
                jobRequestTime,
                jobStartTime,
                entriesCount,
                bodySizeByte,
                resultDataSizeByte,
                statusCode,
                networkType,
                batteryInfo,
                errorMessage,
                timeZone,
                stacktrace,
                jobEndTime,
                syncKind,
                formatExpiry(year, month, day),
                extraSyncStatusCode,
                extraSyncErrorMessage
            )
        }

        /**
         * Writes YYYYMMDD, month and day zero-padded, so year Y with month 11 and day 5 gives Y
         * followed by "1105".
         */
        fun formatExpiry(year: Int, month: Int, day: Int): String {
            return String.format(Locale.US, "%04d%02d%02d", year, month, day)
        }
    }

    /**
     * Each property goes under its snake_case name, e.g. autoSyncLogId under auto_sync_log_id;
     * expiryTime is not among the keys.
     */
    fun toMap(): Map<String, String> {
        return mapOf(
            "auto_sync_log_id" to autoSyncLogId,
            "server_id" to serverId,
            "filial_id" to filialId,
            "job_request_time" to jobRequestTime,
            "job_start_time" to jobStartTime,
            "entries_count" to entriesCount,
            "body_size_byte" to bodySizeByte,
            "result_data_size_byte" to resultDataSizeByte,
            "status_code" to statusCode,
            "network_type" to networkType,
            "battery_level" to batteryLevel,
            "error_message" to errorMessage,
            "time_zone" to timeZone,
            "stacktrace" to stacktrace,
            "job_end_time" to jobEndTime,
            "sync_kind" to syncKind,
            "extra_sync_status_code" to extraSyncStatusCode,
            "extra_sync_error_message" to extraSyncErrorMessage
        )
    }
}
