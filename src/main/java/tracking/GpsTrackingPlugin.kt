/*
 * Routes calls arriving on the "gps_tracking_plugin" method channel to TrackingRepository and
 * sends each outcome back through the channel's Result. The engine binding supplies the channel
 * and the application context in onAttachedToEngine. Every branch of onMethodCall passes that
 * stored context to the repository, so attachment must happen before any call arrives. The save
 * branches check required arguments and turn exceptions into channel errors. The other branches
 * reply with the repository's value, null or a map, and unknown method names get notImplemented.
 */
package tracking

import android.content.Context
import entity.AutoSendServer
import entity.GpsTrackSetting
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Flutter ↔ Android bridge.
 * Method-channel routing only – all logic lives in [TrackingRepository].
 */
class GpsTrackingPlugin : FlutterPlugin, MethodCallHandler {

    /**
     * Lateinit, so it stays unset until onAttachedToEngine runs.
     */
    private lateinit var channel: MethodChannel
    /**
     * Application context kept for the plugin's lifetime and handed to every repository call.
     */
    private lateinit var applicationContext: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "gps_tracking_plugin")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the stored context stays assigned.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            /* ── save_auto_send_server ── */
            "save_auto_send_server" -> {
                try {
                    // A missing required argument throws here, is caught below and is reported as
                    // a channel error whose code is the thrown message.
                    val id    = call.argument<String>("server_id") ?: throw Exception("server_id is must be not null")
                    val url   = call.argument<String>("url")       ?: throw Exception("url is must be not null")
                    val token = call.argument<String>("token")     ?: throw Exception("token is must be not null")
                    TrackingRepository.saveServer(applicationContext, AutoSendServer(id, url, token))
                    result.success(null)
                } catch (e: Exception) {
                    // The exception message becomes the error code, and its localized message is
                    // used as both the message and the details.
                    result.error(e.message, e.localizedMessage, e.localizedMessage)
                }
            }

            /* ── save_setting ── */
            "save_setting" -> {
                try {
                    val clientId = call.argument<String>("client_id") ?: throw Exception("client is must be not null")
                    val filialId = call.argument<String>("filial_id") ?: throw Exception("filial_id is must be not null")
                    // updatedAt is sent as 0 because saveSetting replaces it with the current time
                    // before inserting; the optional fields pass through as strings and may be
                    // null.
                    TrackingRepository.saveSetting(
                        applicationContext,
                        GpsTrackSetting(
                            clientId = clientId, filialId = filialId,
                            distance      = call.argument<String>("distance"),
                            intervalTime  = call.argument<String>("interval_time"),
                            beginTime     = call.argument<String>("begin_time"),
                            endTime       = call.argument<String>("end_time"),
                            workDaysCount = call.argument<String>("work_days_count"),
                            updatedAt     = 0L,
                        )
                    )
                    result.success(null)
                } catch (e: Exception) {
                    result.error(e.message, e.localizedMessage, e.localizedMessage)
                }
            }

            /* ── start_tracking ── */
            "start_tracking" -> {
                // An absent or empty client_id starts tracking if any stored client has an active
                // setting; otherwise only this client's settings are checked.
                val clientId = if (call.hasArgument("client_id")) call.argument<String>("client_id") else null
                val ok = if (clientId.isNullOrEmpty()) {
                    TrackingRepository.startTrackingAll(applicationContext)
                } else {
                    TrackingRepository.startTracking(applicationContext, clientId)
                }
                // Replies true when the service was marked running and false when no active
                // setting was found.
                result.success(ok)
            }

            /* ── stop_tracking ── */
            "stop_tracking" -> {
                TrackingRepository.stopTracking(applicationContext)
                result.success(null)
            }

            /* ── load_gps_tracks ── */
            "load_gps_tracks" -> {
                val clientId = call.argument<String>("client_id")
                val filialId = call.argument<String>("filial_id")
                // Both ids are required; !! throws NullPointerException when either key is
                // missing.
                result.success(TrackingRepository.buildTrackMaps(applicationContext, clientId!!, filialId!!))
            }

            /* ── load_gps_tracks_for_sending ── */
            "load_gps_tracks_for_sending" -> {
                val clientId = call.argument<String>("client_id")
                val filialId = call.argument<String>("filial_id")
                // Before building, the repository recomputes track dates, times and request ids,
                // so this call also writes to the database.
                result.success(TrackingRepository.buildSendingData(applicationContext, clientId!!, filialId!!))
            }

            /* ── remove_tracking ── */
            "remove_tracking" -> {
                val cid = call.argument<String>("client_id")!!
                val rid = call.argument<String>("request_id")!!
                val fid = call.argument<String>("filial_id")!!
                TrackingRepository.deleteTrack(applicationContext, cid, fid, rid)
                result.success(null)
            }

            /* ── remove_auto_send_server ── */
            "remove_auto_send_server" -> {
                val sid = call.argument<String>("server_id")!!
                TrackingRepository.deleteServer(applicationContext, sid)
                // The server row and then the settings tied to that server id are removed.
                TrackingRepository.deleteServerSetting(applicationContext, sid)
                result.success(null)
            }

            /* ── load_last_gps_track_info ── */
            "load_last_gps_track_info" -> {
                val cid = call.argument<String>("client_id")
                val fid = call.argument<String>("filial_id")
                // A null or empty client_id makes the repository return the latest track of any
                // client.
                val last = TrackingRepository.findLastTrack(cid, fid)
                if (last == null) {
                    // An empty map tells the caller that no track is stored.
                    result.success(emptyMap<String, Any?>())
                } else {
                    // trackTime holds epoch milliseconds as a string; SimpleDateFormat uses the
                    // device's default time zone and locale, so 0 becomes 01.01.1970 00:00:00 in
                    // UTC.
                    val time = SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Date(last.trackTime.toLong()))
                    result.success(
                        mapOf(
                            "client_id"   to cid,
                            "track_time"  to time,
                            "time_millis" to last.trackTime,
                            "accurancy"   to last.accuracy,
                            "location"    to last.location,
                            "provider"    to last.provider,
                        )
                    )
                }
            }

            else -> result.notImplemented()
        }
    }
}
