/*
 * Receives Firebase Cloud Messaging traffic: on a new token it sends the token again for every
 * server id stored in PushStore, and on a message it may post a notification. Any message whose
 * account_code matches a known server with a non-empty server id is saved to PushStore. A
 * notification is shown only when the source_code is the consignment-expired type. Tapping that
 * notification broadcasts to MessageClickReceiver with the account code, type and notification id
 * as extras.
 */
package uz.greenwhite.smartup5x_pharm.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random
import com.google.gson.Gson
import app.push.PushMessage
import push.PushStore
import app.push2.PushTokenSender
import support.AppInfoProvider
import uz.greenwhite.smartup5x_pharm.SmartupApp
import uz.greenwhite.smartup5x_pharm.receiver.MessageClickReceiver

class MessageService : FirebaseMessagingService() {
    companion object {
        /**
         * This is the exclusive upper bound for random notification ids and request codes, so the
         * values range from 0 to Int.MAX_VALUE - 2.
         */
        private const val randomUpper = Int.MAX_VALUE - 1
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("MY_TEST", "Push-Notification Data(" + Gson().toJson(remoteMessage.data) + ")")
        showMessageNotification(remoteMessage.data)
    }

    override fun onNewToken(token: String) {
        // Each stored server gets the same new token, sent separately.
        for (serverId in PushStore.serverIds(this)) {
            Log.d("MY_TEST", "New Token: " + serverId + " -> " + token)
            PushTokenSender(this, serverId).sendPushToken(token)
        }
    }

    private fun showMessageNotification(data: Map<String, String>) {
        println(data)
        val accountCode = data["account_code"]
        // A missing or empty account_code drops the message without saving it or notifying.
        if (TextUtils.isEmpty(accountCode)) return

        val server = PushStore.findServer(this, accountCode!!)
        if (server == null || TextUtils.isEmpty(server.serverId)) return

        // save push message data
        PushStore.savePushMessage(this, PushMessage.fromMap(data))

        val pattern = longArrayOf(500, 500, 500, 500, 500)
        val soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Before API 26 notification channels don't exist and NotificationCompat ignores the id,
        // so an empty string is passed.
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) SmartupApp.createChannelFor(this) else ""

        val bitmap =
            BitmapFactory.decodeResource(applicationContext.resources, applicationContext.applicationInfo.icon)
        val mBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(applicationInfo.icon)
            .setLargeIcon(bitmap)

        val sourceCode = data["source_code"]
        // Any other source_code is saved above but produces no notification.
        if (sourceCode == "ANOR:nt:consignment_expired") {
            bindConsignmentExpired(data, mBuilder)
            mBuilder.setAutoCancel(true)
                .setVibrate(pattern)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLights(Color.BLUE, 1, 1)
                .setSound(soundUri)

            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
            notificationManager?.notify(
                Random.nextInt(0, randomUpper),
                mBuilder.build()
            )
        }
    }

    private fun bindConsignmentExpired(
        data: Map<String, String>,
        builder: NotificationCompat.Builder,
    ) {
        bindNotificationContent(
            data,
            builder,
            AppInfoProvider.text(AppInfoProvider.current().consignmentExpiredTitle()),
            data["title"].toString(),
            "ANOR:nt:consignment_expired"
        )
    }

    private fun bindNotificationContent(
        data: Map<String, String>,
        builder: NotificationCompat.Builder,
        title: String, message: String, notificationType: String,
    ) {
        val bigText = NotificationCompat.BigTextStyle()
        bigText.bigText(message)
        builder.setContentTitle(title)
            .setContentText(message)
            .setStyle(bigText)

        // A missing account_code or notification_id becomes an empty string in the tap intent.
        builder.setContentIntent(
            buildContentIntent(data["account_code"] ?: "", notificationType, data["notification_id"] ?: "")
        )
    }

    private fun buildContentIntent(
        accountCode: String,
        notificationType: String,
        notificationId: String,
    ): PendingIntent {
        val intent = Intent(this, MessageClickReceiver::class.java)
        intent.putExtra("server_id", accountCode)
        intent.putExtra("type", notificationType)
        intent.putExtra("type_id", notificationId)

        // A random request code, like the notification id, gives each notification its own
        // PendingIntent, so FLAG_UPDATE_CURRENT leaves an earlier message's extras alone. From API 31
        // a mutability flag is required, hence FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(
            this, Random.nextInt(0, randomUpper), intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
