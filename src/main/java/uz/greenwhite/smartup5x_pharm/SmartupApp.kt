/*
 * Sets up the application: it stores itself in a static field, runs SDK and service
 * initialization, calls attach, and from API 26 creates the push notification channel.
 * createNotificationChannel reuses the channel with the configured id, or makes a high-importance
 * one named "PUSH-" followed by a localized name. It then sets vibration, lights and sound and
 * registers the channel. It returns the channel id, or an empty string when no NotificationManager
 * is available. The companion exposes the stored instance so that other components can reach the
 * application context or create the channel.
 */
package uz.greenwhite.smartup5x_pharm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import autosync.AutoSyncHost
import base.BaseApplication
import sdk.SdkInitializer
import support.AppInfoProvider
import tracking.ServiceInitializer

class SmartupApp : BaseApplication(), ServiceInitializer, AutoSyncHost {

    override fun onCreate() {
        super.onCreate()
        // This is set before anything else so that getAppContext and createChannelFor work once
        // onCreate has run; createChannelFor throws if it is called before then.
        instance = this
        SdkInitializer.initialize(this)

        initializeServices(this)
        attach(this)

        // create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(this)
        }
    }

    fun createNotificationChannel(ctx: Context): String {
        val channelId = ctx.getString(R.string.push_notification_channel_id)
        val channelName = "PUSH-" + AppInfoProvider.text(AppInfoProvider.current().pushChannelName())

        var channel: NotificationChannel?
        val manager = ctx.getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
        if (manager == null) return ""

        channel = manager.getNotificationChannel(channelId)
        if (channel == null) {
            channel = NotificationChannel(
                /* id = */ channelId, /* name = */
                channelName, /* importance = */
                NotificationManager.IMPORTANCE_HIGH
            )
        }

        // Once Android has created a channel, it keeps that channel's sound, vibration and light
        // settings, so these calls only take effect the first time.
        channel.vibrationPattern = longArrayOf(500, 500)
        channel.canShowBadge()
        channel.lightColor = Color.BLUE
        channel.enableLights(true)
        channel.enableVibration(true)
        channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
        )
        manager.createNotificationChannel(channel)

        return channelId
    }

    companion object {
        private var instance: SmartupApp? = null

        fun getAppContext(): Context? {
            return instance?.applicationContext
        }

        fun createChannelFor(ctx: Context): String {
            return instance!!.createNotificationChannel(ctx)
        }
    }
}
