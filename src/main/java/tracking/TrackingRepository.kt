/*
 * Gives the plugin one entry point to the tracking database: each call obtains the database
 * through GpsTrackingDatabase and delegates to the track, server or settings DAO. Besides plain
 * queries, it shapes stored tracks into maps for the Flutter channel and into tab-separated
 * batches for upload. It also marks the tracking service as running or not through
 * GpsTrackService, depending on whether any setting is active. Building upload data first rewrites
 * every track's date and time and gives each pending date its own request id, so batches exist
 * only after that preparation step.
 */
package tracking

import android.content.Context
import entity.AutoSendServer
import entity.GpsTrack
import entity.GpsTrackSetting
import java.util.Date
import notification.NotificationData
import source.TrackSource
import uz.greenwhite.gps_tracking_plugin.db.GpsTrackingDatabase
import uz.greenwhite.gps_tracking_plugin.services.GpsTrackService
import util.DateFormats
import util.StringArrays

/**
 * Public façade that Flutter plugin calls.
 */
object TrackingRepository {

    /* ══════════════════════════════════════════════
       Track queries
       ══════════════════════════════════════════════ */
    fun getBatchIds(context: Context, clientId: String): List<String> =
        GpsTrackingDatabase.getOrCreate(context).getTrackDao().getRequestIds(clientId)


    /**
     * Narrower than getBatchIds, because tracks must match client, filial and request id together.
     */
    fun getTracks(context: Context, clientId: String, filialId: String, requestId: String) =
        GpsTrackingDatabase.getOrCreate(context).getTrackDao().getTracksByRequest(clientId, filialId, requestId)

    fun getAllTracks(context: Context): List<GpsTrack> =
        GpsTrackingDatabase.getOrCreate(context).getTrackDao().getAll()

    fun getPendingDates(context: Context): List<String> =
        GpsTrackingDatabase.getOrCreate(context).getTrackDao().getDates()

    fun updateRequestId(context: Context, date: String, requestId: String) {
        GpsTrackingDatabase.getOrCreate(context).getTrackDao().updateRequestId(date, requestId)
    }

    /* ══════════════════════════════════════════════
       Server queries
       ══════════════════════════════════════════════ */
    fun getServers(context: Context): List<AutoSendServer> =
        GpsTrackingDatabase.getOrCreate(context).getAutoSendSettingDao().getAll()

    fun saveServer(context: Context, server: AutoSendServer) {
        GpsTrackingDatabase.getOrCreate(context).getAutoSendSettingDao().insert(server)
    }

    fun deleteServer(context: Context, serverId: String) {
        GpsTrackingDatabase.getOrCreate(context).getAutoSendSettingDao().delete(serverId)
    }

    /* ══════════════════════════════════════════════
       Settings queries
       ══════════════════════════════════════════════ */
    fun getSettings(context: Context): List<GpsTrackSetting> =
        GpsTrackingDatabase.getOrCreate(context).getSettingsDao().getAll()

    fun getSettingsForClient(context: Context, clientId: String): List<GpsTrackSetting> =
        GpsTrackingDatabase.getOrCreate(context).getSettingsDao().getByClientId(clientId)

    /**
     * A copy is stored with updatedAt set to the current time, so the caller's value is ignored;
     * what insert does with an existing key depends on the DAO.
     */
    fun saveSetting(context: Context, setting: GpsTrackSetting) {
        val updated = GpsTrackSetting(
            clientId = setting.clientId, filialId = setting.filialId, distance = setting.distance,
            intervalTime = setting.intervalTime, beginTime = setting.beginTime, endTime = setting.endTime,
            workDaysCount = setting.workDaysCount,
            updatedAt = System.currentTimeMillis()
        )
        GpsTrackingDatabase.getOrCreate(context).getSettingsDao().insert(updated)
    }

    /**
     * Settings are removed by server id, not by client id.
     */
    fun deleteServerSetting(context: Context, serverId: String) {
        GpsTrackingDatabase.getOrCreate(context).getSettingsDao().deleteByServerId(serverId)
    }

    /**
     * Duplicates collapse, so two settings for the same client give one id.
     */
    fun getClientIds(context: Context): Set<String> =
        getSettings(context).map { it.clientId }.toSet()

    /* ══════════════════════════════════════════════
       Flutter-bridge helpers (build maps for channel)
       ══════════════════════════════════════════════ */

    /** Last recorded track info for [clientId]/[filialId], or the last track overall when [clientId] is empty. */
    fun findLastTrack(clientId: String?, filialId: String?): GpsTrack? {
        // An empty or null clientId selects the latest track of any client; a null filialId is
        // passed as an empty string.
        return if (clientId.isNullOrEmpty())
            GpsTrackingDatabase.requireInstance().getTrackDao().getLastTrack()
        else
            GpsTrackingDatabase.requireInstance().getTrackDao().getLastTrackFor(clientId, filialId ?: "")
    }

    /** Tracks of [clientId]/[filialId] as a list of maps for Flutter. */
    fun buildTrackMaps(ctx: Context, clientId: String, filialId: String): Any {
        // Null requestId and filialId become empty strings, so every map has the same keys and
        // non-null strings for those two.
        return queryTracks(clientId, filialId).map { t ->
            hashMapOf(
                "unique_id"  to t.uniqueId,
                "client_id"  to t.clientId,
                "track_time" to t.trackTime,
                "date"       to t.date,
                "time"       to t.time,
                "location"   to t.location,
                "accuracy"   to t.accuracy,
                "provider"   to t.provider,
                "request_id" to (t.requestId ?: ""),
                "filial_id"  to (t.filialId ?: ""),
            )
        }
    }

    /** Group tracks by request-id and format for server. */
    fun buildSendingData(
        ctx: Context, clientId: String, filialId: String,
    ): List<Map<String, String>> {
        val out = mutableListOf<Map<String, String>>()
        // Preparation must run first: it fills the date and time columns and assigns the request
        // ids that getBatchIds then reads.
        prepareTracks(ctx)
        getBatchIds(ctx, clientId).forEach { reqId ->
            val tracks = getTracks(ctx, clientId, filialId, reqId)
            // Batches with no track for this filial are skipped, since the first track supplies
            // track_date.
            if (tracks.isEmpty()) return@forEach
            // Each row is time, latitude, longitude, accuracy, 0, accuracy and T. The location is
            // split on commas, so "41.3,69.2" gives 41.3 and 69.2.
            out.add(hashMapOf(
                "track_date" to tracks[0].date,
                "batch_id"  to reqId,
                "filial_id"  to filialId,
                // One tab-separated row per track; the trailing empty item ends the data with a newline
                "data"       to StringArrays.joinList("\n", tracks.map { t ->
                    StringArrays.join(
                        "\t",
                        t.time, t.location.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0],
                        t.location.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1], t.accuracy,
                        "0", t.accuracy, "T",
                    )
                } + ""),
            ))
        }
        return out
    }

    /* ══════════════════════════════════════════════
       Orchestration
       ══════════════════════════════════════════════ */
    fun startTrackingAll(ctx: Context): Boolean {
        // Returns false without stopping the service when no client has an active setting.
        return if (hasAnyActiveClient(ctx, getClientIds(ctx))) {
            GpsTrackService.setServiceRunning(ctx, true); true
        } else false
    }

    fun startTracking(ctx: Context, clientId: String): Boolean {
        return if (hasActiveSetting(ctx, clientId)) {
            GpsTrackService.setServiceRunning(ctx, true); true
        } else false
    }

    fun stopTracking(ctx: Context) {
        GpsTrackService.setServiceRunning(ctx, false)
    }

    fun deleteTrack(context: Context, clientId: String, filialId: String, requestId: String) {
        GpsTrackingDatabase.getOrCreate(context).getTrackDao().delete(clientId, filialId, requestId)
    }

    /* ══════════════════════════════════════════════
       Helpers
       ══════════════════════════════════════════════ */
    private fun queryTracks(clientId: String, filialId: String): List<GpsTrack> =
        GpsTrackingDatabase.requireInstance().getTrackDao().getTracksByClient(clientId, filialId)

    /**
     * True when any setting of the client is active; a client with no settings gives false.
     */
    fun hasActiveSetting(context: Context, clientId: String): Boolean =
        getSettingsForClient(context, clientId).any { it.isActive }

    /**
     * An empty set gives false.
     */
    fun hasAnyActiveClient(context: Context, clientIds: Set<String>): Boolean =
        clientIds.any { hasActiveSetting(context, it) }

    private fun prepareTracks(ctx: Context) {
        fillDateTimes(ctx)
        assignRequestIds(ctx)
    }

    /**
     * Rewrites date and time for every stored track on each call. A trackTime that is not a number
     * throws inside the per-track try, so only that track is skipped.
     */
    private fun fillDateTimes(ctx: Context) {
        getAllTracks(ctx).forEach { track ->
            try {
                val date = Date(track.trackTime.toLong())
                saveTrackDateTime(ctx, track.uniqueId, track.trackTime,
                    DateFormats.format(date, DateFormats.DATE),
                    DateFormats.format(date, DateFormats.TIME))
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    private fun assignRequestIds(ctx: Context) {
        // One try covers the whole loop, so a failure leaves the remaining dates without a new id.
        try {
            val dates = getPendingDates(ctx)
            // Ids are the current millis plus one per date, so they differ within a call: at 1000
            // with two pending dates, the ids are 1001 and 1002.
            var timestamp = System.currentTimeMillis()
            dates.forEach { date ->
                timestamp += 1
                updateRequestId(ctx, date, timestamp.toString())
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    fun saveTrackDateTime(context: Context, uniqueId: String, trackTime: String, date: String, time: String) {
        GpsTrackingDatabase.getOrCreate(context).getTrackDao().updateDateTime(uniqueId, trackTime, date, time)
    }

    /**
     * Returns a new NotificationData on each call.
     */
    fun getNotificationData() = NotificationData()

    // Always null.
    val trackSource: TrackSource? get() = null
}
