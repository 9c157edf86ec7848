/*
 * Handles a tap on a push notification. It reads the server id, type and type id extras and stores
 * them as the clicked message, turning missing values into empty strings. It then starts
 * MainActivity with the same extras.
 */
package uz.greenwhite.smartup5x_pharm.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.push.SelectedPushMessage
import push.PushStore
import uz.greenwhite.smartup5x_pharm.MainActivity

class MessageClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        val serverId = intent.getStringExtra("server_id")
        val type = intent.getStringExtra("type")
        val typeId = intent.getStringExtra("type_id")

        // save clicked message data
        val message =
            SelectedPushMessage(
                serverId ?: "",
                typeId ?: "",
                type ?: ""
            )
        PushStore.saveClickedMessage(context, message)

        // open the main activity
        val activityIntent = Intent(context, MainActivity::class.java)
        activityIntent.putExtra("server_id", serverId)
        activityIntent.putExtra("type", type)
        activityIntent.putExtra("type_id", typeId)
        // NEW_TASK is required to start an activity from a receiver's context, and CLEAR_TOP
        // removes any activities above an existing MainActivity in that task.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(activityIntent)
    }
}
