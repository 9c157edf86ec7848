/*
 * Storage contract for recorded fixes, grouped by client, filial and upload request id, with
 * lookups for the newest fix and date-based tagging of untagged rows.
 */
package app.gps.track

import entity.GpsTrack

/**
 * gps_track; "client" means original_client_id, since client_id holds "client#filial".
 */
interface TrackDao {
    fun insert(track: GpsTrack)
    fun getAll(): List<GpsTrack>
    fun getDates(): List<String>
    fun updateRequestId(date: String, requestId: String)
    fun updateDateTime(uniqueId: String, trackTime: String, date: String, time: String)
    fun getRequestIds(clientId: String): List<String>
    fun getTracksByRequest(clientId: String, filialId: String, requestId: String): List<GpsTrack>
    fun getTracksByClient(clientId: String, filialId: String): List<GpsTrack>
    /**
     * Returns null when no row matches.
     */
    fun getLastTrack(): GpsTrack?
    fun getLastTrackFor(clientId: String, filialId: String): GpsTrack?
    fun delete(clientId: String, filialId: String, requestId: String)
}
