package app.sync2

/**
 * Collects the metrics of one sync run and turns them into a SyncLog. Every field except the ids
 * and the creation time stays null until it is set.
 */
class SyncInfo(private val serverId: String, private val filialId: Int) {
    /**
     * Taken at construction and passed as the log id by toLog.
     */
    private val createdAt = System.currentTimeMillis()
    private var jobRequestTime: Long? = null
    private var jobStartTime: Long? = null
    private var jobEndTime: Long? = null
    private var entriesCount: Int? = null
    private var bodySizeByte: Long? = null
    private var resultDataSizeByte: Long? = null
    private var statusCode: Int? = null
    private var networkType: String? = null
    private var batteryLevel: Int? = null
    private var errorMessage: String? = null
    private var syncKind: String? = null
    private var timeZone: String? = null
    private var stacktrace: String? = null
    private var expiryTime: Int? = null
    private var extraSyncErrorMessage: String? = null

    companion object {
        fun create(serverId: String, filialId: Int): SyncInfo {
            return SyncInfo(serverId, filialId)
        }
    }

    /**
     * Unset values become empty strings, so the resulting log never holds null.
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
        expiryTime?.toString() ?: "",
        extraSyncErrorMessage ?: ""
    )

    /**
     * Each setter returns this same instance so calls can be chained.
     */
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

    fun setExpiryTime(expiryTime: Int) = also {
        it.expiryTime = expiryTime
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
}
