/*
 * Collects the measurements of one sync run for a server and filial and turns them into a flat
 * SyncLog record. A caller gets an instance from create, fills values through the chained setters,
 * each of which assigns one field and returns the same instance, and finally calls toLog. Fields
 * left null are written as empty strings, and the time taken at construction becomes the log's id.
 */
package app.sync2

class SyncInfo(private val serverId: String, private val filialId: Int) {
    /**
     * Captured once when the object is built; toLog passes it as the log id, so two SyncInfo
     * objects made in the same millisecond produce logs with the same id.
     */
    private val createdAt = System.currentTimeMillis()
    var jobRequestTime: Long? = null
    var jobStartTime: Long? = null
    var jobEndTime: Long? = null
    private var entriesCount: Int? = null
    var bodySizeByte: Long? = null
    var resultDataSizeByte: Long? = null
    var statusCode: Int? = null
    private var networkType: String? = null
    var batteryLevel: Int? = null
    var errorMessage: String? = null
    var syncKind: String? = null
    var timeZone: String? = null
    private var stacktrace: String? = null
    var extraSyncStatusCode: Int? = null
    var extraSyncErrorMessage: String? = null

    companion object {
        fun create(serverId: String, filialId: Int): SyncInfo {
            return SyncInfo(serverId, filialId)
        }
    }

    /**
     * Argument order must match SyncLog.create, which takes stacktrace before jobEndTime and
     * syncKind; each nullable value becomes its decimal string or an empty string, e.g. a null
     * statusCode gives "".
     */
    fun toLog() = SyncLog.create(
        createdAt.toString(),
        serverId,
        filialId.toString(),
        jobRequestTime?.toString() ?: "",
        jobStartTime?.toString() ?: "",
        entriesCount?.toString() ?: "",
        bodySizeByte?.toString() ?: "",
        resultDataSizeByte?.toString() ?: "",
        statusCode?.toString() ?: "",
        networkType ?: "",
        batteryLevel?.toString() ?: "",
        errorMessage ?: "",
        timeZone ?: "",
        stacktrace ?: "",
        jobEndTime?.toString() ?: "",
        syncKind ?: "",
        extraSyncStatusCode?.toString() ?: "",
        extraSyncErrorMessage ?: ""
    )

    fun setBatteryLevel(batteryLevel: Int) = also {
        it.batteryLevel = batteryLevel
    }

    fun setBodySizeByte(bodySizeByte: Long?) = also {
        it.bodySizeByte = bodySizeByte
    }

    fun setErrorMessage(errorMessage: String) = also {
        it.errorMessage = errorMessage
    }

    fun setExtraSyncErrorMessage(errorMessage: String): SyncInfo = also {
        it.extraSyncErrorMessage = errorMessage
    }

    fun setExtraSyncStatusCode(extraSyncStatusCode: Int) = also {
        it.extraSyncStatusCode = extraSyncStatusCode
    }

    fun setJobEndTime(jobEndTime: Long) = also {
        it.jobEndTime = jobEndTime
    }

    fun setJobRequestTime(jobRequestTime: Long) = also {
        it.jobRequestTime = jobRequestTime
    }

    fun setJobStartTime(jobStartTime: Long) = also {
        it.jobStartTime = jobStartTime
    }

    fun setResultDataSizeByte(resultDataSizeByte: Long?) = also {
        it.resultDataSizeByte = resultDataSizeByte
    }

    fun setStatusCode(statusCode: Int) = also {
        it.statusCode = statusCode
    }

    fun setSyncKind(syncKind: String) = also {
        it.syncKind = syncKind
    }

    fun setTimeZone(timeZone: String) = also {
        it.timeZone = timeZone
    }

    /**
     * Only the filial id is exposed, under the key filial_id; the server id is not part of this
     * map.
     */
    val arguments: Map<String, Int>
        get() = mapOf("filial_id" to filialId)
}
