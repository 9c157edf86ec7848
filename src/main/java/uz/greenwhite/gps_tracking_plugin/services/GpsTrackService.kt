/*
 * Runs a foreground service that saves location fixes to the database for each client setting that
 * is active and tracking, and keeps a notification showing the last fix time. onStartCommand
 * checks permissions and registers the location listeners. run() is posted on the handler 60
 * seconds after onCreate and again after every fix or run; each time it removes and re-registers
 * the listeners with the smallest distance and time over all tracking settings. Each fix goes
 * through onLocation, which updates the notification, stops the service when no client is active,
 * and inserts one row per matching setting. The companion lets callers start or stop the service
 * depending on whether it already runs.
 */
package uz.greenwhite.gps_tracking_plugin.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import util.DateFormats
import listener.ProviderListener
import entity.GpsTrack
import notification.NotificationData
import status.GpsStatus
import tracking.TrackingRepository
import util.ServiceChecker
import uz.greenwhite.gps_tracking_plugin.R
import uz.greenwhite.gps_tracking_plugin.db.GpsTrackingDatabase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class GpsTrackService : Service(), Runnable {
    
    /**
     * The Handler is bound to the looper of the creating thread and runs this service's own run();
     * postDelayedRun keeps at most one post pending.
     */
    private val handler = Handler()
    
    /**
     * Receives fixes from every provider registered in startLocationUpdates and run(). The
     * provider name it reports is stored on each saved track.
     */
    private val locationListener = object : ProviderListener(LocationManager.NETWORK_PROVIDER) {
        // Saves the fix once for every active, tracking setting of each client.
        override fun onLocation(location: Location, provider: String) {
            try {
                val dao = GpsTrackingDatabase.getOrCreate(applicationContext).getTrackDao()
                val now = System.currentTimeMillis()
                // One GpsTrack is built per fix, then changed and inserted once per matching
                // setting, so its id fields are only filled in inside the loop below.
                val gps = GpsTrack(
                    "", "",
                    now.toString(),
                    DateFormats.format(Date(now), DateFormats.DATE),
                    DateFormats.format(Date(now), DateFormats.TIME),
                    "${location.latitude},${location.longitude}",
                    location.accuracy.toString(),
                    provider,
                    null,
                    null
                )
                Log.d("GpsTrackService", "gps = $gps")
                // The notification is updated before any row is saved, so it shows the fix time
                // even if every insert is skipped or fails.
                updateNotification(gps)

                val clientIds = TrackingRepository.getClientIds(applicationContext)
                // With no active client the service is asked to stop, but this fix is still saved
                // for any setting that passes the check below.
                if (!TrackingRepository.hasAnyActiveClient(applicationContext, clientIds)) {
                    stopLocationUpdates()
                    stopSelf()
                }

                for (clientId in clientIds) {
                    for (setting in TrackingRepository.getSettingsForClient(applicationContext, clientId)) {
                        if (setting.isActive && setting.isTracking) {
                            // Example: client "7" with filial "3" gives the id "7#3", so the rows
                            // for one fix differ per client and filial.
                            gps.uniqueId = "$clientId#${setting.filialId}"
                            gps.clientId = clientId
                            gps.filialId = setting.filialId
                            dao.insert(gps)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // This runs even after an exception. Because postDelayedRun drops the pending run
                // first, each fix pushes the next run() back to a full 60 seconds from now.
                scheduleNextRun()
            }
        }

        override fun onProviderDisabled(provider: String) {
            super.onProviderDisabled(provider)
            // Only GPS provider switches are passed on to GpsStatus; network provider changes
            // reach only the base class.
            if (provider == LocationManager.GPS_PROVIDER)
                GpsStatus.getInstance(this@GpsTrackService).onGpsDisabled()
        }

        override fun onProviderEnabled(provider: String) {
            super.onProviderEnabled(provider)
            if (provider == LocationManager.GPS_PROVIDER)
                GpsStatus.getInstance(this@GpsTrackService).onGpsEnabled()
        }
    }

    companion object {
        /**
         * Both arguments are forced non-null with !!, so a null context or permission name throws
         * NullPointerException instead of returning false.
         */
        fun hasPermission(ctx: Context?, permission: String?) =
            ContextCompat.checkSelfPermission(ctx!!, permission!!) == PackageManager.PERMISSION_GRANTED

        fun isServiceRunning(ctx: Context): Boolean {
            return ServiceChecker.isRunning(ctx, GpsTrackService::class.java.name)
        }

        fun setServiceRunning(ctx: Context, running: Boolean) {
            if (running) {
                // A running service is left alone, so repeated calls neither restart it nor run
                // onCreate again.
                if (!isServiceRunning(ctx)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From Android 12, starting a foreground service while the app is in the
                        // background can throw ForegroundServiceStartNotAllowedException. Here it
                        // is caught and logged, and the service stays unstarted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                ctx.startForegroundService(Intent(ctx, GpsTrackService::class.java))
                            } catch (e: ForegroundServiceStartNotAllowedException) {
                                e.printStackTrace()
                            }
                        } else {
                            ctx.startForegroundService(Intent(ctx, GpsTrackService::class.java))
                        }
                    } else {
                        ctx.startService(Intent(ctx, GpsTrackService::class.java))
                    }
                }
                return
            }
            Log.d("GpsTrackSetting", "stopService was called")
            // The stop request is sent whether or not the service runs; onDestroy then removes the
            // listeners and the pending run.
            ctx.stopService(Intent(ctx, GpsTrackService::class.java))
        }
    }

    private fun formatTimestamp(timestamp: Long, pattern: String?): String {
        // Formats with the device's default locale and time zone. With the pattern used below, a
        // fix at 09:05 gives text starting "09:05" followed by year.month.day and a trailing
        // space.
        val simpleDateFormat = SimpleDateFormat(pattern)
        val calendar = Calendar.getInstance()
        calendar.setTimeInMillis(timestamp)
        return simpleDateFormat.format(calendar.time)
    }

    /**
     * Resolved on first use, once the service has its context. If it is null, the safe calls skip
     * every request and removal.
     */
    private val locationManager: LocationManager? by lazy {
        getSystemService(LOCATION_SERVICE) as LocationManager?
    }

    private fun postDelayedRun(delay: Long?) {
        // Removing first keeps at most one run() pending, whoever schedules it. A null delay posts
        // it to run as soon as the looper is free.
        handler.removeCallbacks(this)
        if (delay != null) {
            handler.postDelayed(this, delay)
        } else {
            handler.post(this)
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // startForeground must follow startForegroundService promptly, so it is called in
            // onCreate with notification id 1, which updateNotification reuses later. From Android
            // 10 the service is declared with the location type.
            startForeground(1, buildNotification(TrackingRepository.getNotificationData(), null), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(1, buildNotification(TrackingRepository.getNotificationData(), null))
        }
        // Queues the first run() 60 seconds from now; location updates themselves are started by
        // onStartCommand.
        scheduleNextRun()
    }

    private fun buildNotification(
        notificationData: NotificationData,
        gps: GpsTrack?
    ): Notification {
        // Channels exist only from Android 8; on earlier versions the empty id is passed and the
        // builder does not use it.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ensureNotificationChannel() else ""
        val notificationTitle = getString(R.string.gps_tracking)
        var notificationText = getString(R.string.tracking_you_location)

        val goToSettingsLabel = getString(R.string.go_to_setting)
        // The app icon is decoded into a bitmap on every build, which means on every fix.
        val largeIconBitmap = BitmapFactory.decodeResource(resources, applicationInfo.icon)
        val timestamp = gps?.trackTime
        // gps.trackTime holds epoch milliseconds as a string, because onLocation sets it from
        // System.currentTimeMillis(). That is why it is parsed with toLong.
        if (timestamp != null && timestamp.isNotEmpty()) {
            val formatTimestamp = formatTimestamp(timestamp.toLong(), "HH:mm yyyy.MM.dd ")
            // Example: a fix at 14:30 puts the formatted time, through the last_track_time string,
            // on a first line above the default text.
            notificationText = getString(R.string.last_track_time, formatTimestamp) + " \n" + notificationText
        }
        val builder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(notificationTitle).setContentText(notificationText)
            .setContentInfo(notificationText)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(notificationText)
            )
        // The action opens this app's system details screen, where the location permission can be
        // granted.
        val openSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        openSettings.setData(Uri.fromParts("package", packageName, null))
        

        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there. FLAG_UPDATE_CURRENT refreshes an existing PendingIntent that has request code 0.
        builder.addAction(
            R.drawable.ic_settings,
            goToSettingsLabel,
            PendingIntent.getActivity(this, 0, openSettings, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
        ).setSmallIcon(applicationInfo.icon).setLargeIcon(largeIconBitmap)
        return builder.build()
    }

    private fun updateNotification(gps: GpsTrack) {
        Log.d("GpsTrackSetting", "updateNotification() was called")
        val notificationData = TrackingRepository.getNotificationData()
        // Posting with the same id 1 as startForeground replaces the foreground notification
        // instead of adding a second one.
        val notification = buildNotification(notificationData, gps)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.notify( 1, notification)
    }

    private fun scheduleNextRun() {
        // 60000 ms, so run() comes one minute after the last fix or run.
        postDelayedRun(60000L)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Both coarse and fine location permissions are required. If either is missing, the
        // service stops itself without registering any listener.
        return if (!hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) || !hasPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            stopSelf()
            START_STICKY
        } else {
            startLocationUpdates()
            START_NOT_STICKY
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the foreground notification, then drops the listeners and the pending run() so
        // that no fix or run arrives after destruction.
        stopForeground(true)
        stopLocationUpdates()
        handler.removeCallbacks(this)
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Clears earlier registrations first, so each listener keeps only the request made below.
        stopLocationUpdates()
        // 10000 and 3600 are caps that the loop can only lower. Example: tracking settings with
        // minDistance 50 and 200 and minTime 30 and 120 give 50 and 30. With no tracking setting,
        // the caps are used unchanged.
        var minDistance = 10000
        var minTime = 3600
        val clientIds = TrackingRepository.getClientIds(applicationContext)
        for (clientId in clientIds) {
            for (setting in TrackingRepository.getSettingsForClient(applicationContext, clientId)) {
                // Only isTracking is checked here, whereas onLocation also requires isActive
                // before saving.
                if (setting.isTracking) {
                    minDistance = minOf(setting.minDistance, minDistance)
                    minTime = minOf(setting.minTime, minTime)
                }
            }
        }
        // distanceFor and timeFor produce the values that requestLocationUpdates receives as
        // meters and milliseconds.
        val distance = locationListener.distanceFor(minDistance)
        val time = locationListener.timeFor(minTime)

        Log.d("GpsTrackService", "distance$distance")
        Log.d("GpsTrackService", "time$time")

        // Each provider is registered only when the listener returns one for it. The passive
        // provider is not requested here, only in run().
        locationListener.gpsListener()?.let {
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                time,
                distance,
                it
            )
        }

        locationListener.networkListener()?.let {
            locationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                time,
                distance,
                it
            )
        }
    }

    private fun stopLocationUpdates() {
        // All three providers are removed, including passive, which only run() registers.
        locationListener.gpsListener()?.let { locationManager?.removeUpdates(it) }
        locationListener.networkListener()?.let { locationManager?.removeUpdates(it) }
        locationListener.passiveListener()?.let { locationManager?.removeUpdates(it) }
    }

    override fun run() {
        if (!hasPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) || !hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            Log.e("GpsTrackService", "GPS location has not permission for fin location")
            // This branch schedules no further run, so the one-minute cycle ends along with the
            // service.
            stopSelf()
        } else {
            // The next run is queued before the work below, so the cycle keeps its one-minute
            // spacing.
            scheduleNextRun()
            stopLocationUpdates()

            // Same minimum computation as in startLocationUpdates, repeated so that setting
            // changes take effect within a minute.
            var minDistance = 10000
            var minTime = 3600
            val clientIds = TrackingRepository.getClientIds(applicationContext)
            for (clientId in clientIds) {
                for (setting in TrackingRepository.getSettingsForClient(applicationContext, clientId)) {
                    if (setting.isTracking) {
                        minDistance = minOf(setting.minDistance, minDistance)
                        minTime = minOf(setting.minTime, minTime)
                    }
                }
            }
            val distance = locationListener.distanceFor(minDistance)
            val time = locationListener.timeFor(minTime)
            Log.d("GpsTrackService", "distance$distance")
            Log.d("GpsTrackService", "time$time")
            
            // Unlike startLocationUpdates, this registers all three providers, including passive,
            // which only delivers fixes that other requests trigger. Each listener is required
            // non-null with !!.
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                time, distance,
                locationListener.gpsListener()!!
            )

            locationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                time, distance,
                locationListener.networkListener()!!
            )

            locationManager?.requestLocationUpdates(
                LocationManager.PASSIVE_PROVIDER,
                time, distance,
                locationListener.passiveListener()!!
            )
        }
    }

    fun ensureNotificationChannel(): String {
        val channelId = getString(R.string.gps_notification_channel_id)
        // Returns an empty id when the NotificationManager is unavailable.
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager? ?: return ""
        var notificationChannel = notificationManager.getNotificationChannel(channelId)
        // An existing channel is reused; calling createNotificationChannel with an id that already
        // exists does not create a duplicate.
        if (notificationChannel == null) {
            notificationChannel = NotificationChannel(
                channelId,
                "Отслеживание местоположения",
                NotificationManager.IMPORTANCE_LOW
            )
        }
        notificationChannel.enableLights(false)
        notificationChannel.enableVibration(false)
        notificationManager.createNotificationChannel(notificationChannel)
        return channelId
    }
}
