package entity

/**
 * One fix in gps_track; uniqueId is "client#filial" and trackTime holds epoch milliseconds.
 */
data class GpsTrack(
    var uniqueId: String,
    var clientId: String,
    val trackTime: String,
    val date: String,
    val time: String,
    val location: String,
    val accuracy: String,
    val provider: String,
    val requestId: String?,
    var filialId: String?
)
