package app.push2

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import dg.b_2
import dg.d_2
import dg.t_2
import g7.l_2
import push.PushStore

internal class PushTokenSender(
    val context: Context,
    val serverId: String
) {

    /**
     * An empty pushToken means the current Firebase token is fetched first. The callback re-enters
     * with that token only when it differs from the one already stored for this server.
     */
    fun sendPushToken(pushToken: String = "") {
        if (TextUtils.isEmpty(serverId)) {
            Log.d("MY_TEST", "Cannot check push token serverId is Empty")
            return
        }

        Log.d("MY_TEST", "checkAndSendPushToken")
        if (TextUtils.isEmpty(pushToken)) {
            FirebaseMessaging.getInstance().token
                .b(::onTokenTask)

        } else {
            Log.d("MY_TEST", "Send newToken To Server: $pushToken")

            PushStore.findServer(context, serverId)?.let { server ->

                PushTokenApi.getApi(server.serverUrl!!)
                    .saveToken(server.token!!, pushToken)
                    .J0(object : d_2<String> {
                        override fun a(call: b_2<String>, t: Throwable) {
                            t.printStackTrace()
                        }

                        override fun b(call: b_2<String>, response: t_2<String>) {
                            if (response.e()) {
                                Log.d("MY_TEST", "Success send to server")
                                // The token is stored only after a successful response, so a
                                // failed send is tried again on the next check.
                                PushStore.savePushToken(context, serverId, pushToken)

                            } else {
                                // A failed response without a readable error body returns without
                                // logging.
                                val errorMessage = response.d()?.i() ?: return
                                Log.d("MY_TEST", "Error body message($errorMessage)")
                            }
                        }
                    })
            }
        }
    }

    private fun onTokenTask(task: l_2<String>) {
        if (task.s()) {
            val token = task.o() ?: return

            Log.d("MY_TEST", "isSuccessful getting newToken serverId:$serverId, Token:$token")
            if (!PushStore.hasMatchingToken(context, serverId, token)) {
                sendPushToken(token)
            }

        } else {
            task.n()?.printStackTrace()
        }
    }

}
