/*
 * Reacts to broadcasts to keep tracking scheduled and the tracking service in step with client
 * activity. A boot broadcast sets up the alarms and both workers, and the exact-alarm action only
 * re-arms the exact alarm. Any other broadcast, including one with a null intent, starts or stops
 * GpsTrackService and updates GpsStatus.
 */
package uz.greenwhite.gps_tracking_plugin.services

import battery.BatteryOptimizer
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log
import status.GpsStatus
import tracking.TrackingRepository

class SchedulerReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        if (intent != null && Intent.ACTION_BOOT_COMPLETED == intent.action) {
            BatteryOptimizer.setupAlarms(ctx)
            BatteryOptimizer.scheduleExactAlarm(ctx)
            MyWorker.scheduleWorker(ctx)
            SendGpsWorker.scheduleWorker(ctx)
            return
        }

        if (intent != null && "Scheduler.START_EXACT_ALARM" == intent.action) {
            BatteryOptimizer.scheduleExactAlarm(ctx)
            return
        }

        val clientIds = TrackingRepository.getClientIds(ctx)
        val isGpsTrackWorkTime = TrackingRepository.hasAnyActiveClient(ctx, clientIds)
        // Read before setServiceRunning, so it reflects the state before this broadcast.
        val isServiceRunning = GpsTrackService.isServiceRunning(ctx)
        GpsTrackService.setServiceRunning(ctx, isGpsTrackWorkTime)

        Log.d("GpsTrackSetting", "isGpsTrackWorkTime=$isGpsTrackWorkTime")

        // A fresh start begins GpsStatus, and an already running service only gets the current GPS
        // provider state. When no client is active, GpsStatus is left unchanged.
        if (!isServiceRunning && isGpsTrackWorkTime) {
            GpsStatus.getInstance(ctx).start()
        } else if (isGpsTrackWorkTime) {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Errors from isProviderEnabled are ignored, which leaves the status as it was.
            try {
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    GpsStatus.getInstance(ctx).onGpsEnabled()
                } else {
                    GpsStatus.getInstance(ctx).onGpsDisabled()
                }
            } catch (e: Exception) {
            }
        }
    }
}
