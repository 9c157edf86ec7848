/*
 * Sends the device's Firebase push token to the server registered under serverId and stores the
 * token once the server accepts it. When called without a token, sendPushToken fetches the current
 * token asynchronously. onTokenTask then calls back into sendPushToken only when PushStore does
 * not already match that token, so an unchanged token is not resent.
 */
package app.push2

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.google.android.gms.tasks.Task
import push.PushStore

internal class PushTokenSender(
    val context: Context,
    val serverId: String
) {

    fun sendPushToken(pushToken: String = "") {
        // An empty serverId stops the method before any token fetch or network call.
        if (TextUtils.isEmpty(serverId)) {
            Log.d("MY_TEST", "Cannot check push token serverId is Empty")
            return
        }

        Log.d("MY_TEST", "checkAndSendPushToken")
        if (TextUtils.isEmpty(pushToken)) {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener(::onTokenTask)

        } else {
            Log.d("MY_TEST", "Send newToken To Server: $pushToken")

            // No request is made when no server is stored for serverId. A stored server with a
            // null URL or token throws at the !! operators.
            PushStore.findServer(context, serverId)?.let { server ->

                PushTokenApi.getApi(server.serverUrl!!)
                    .saveToken(server.token!!, pushToken)
                    .enqueue(object : Callback<String> {
                        override fun onFailure(call: Call<String>, t: Throwable) {
                            t.printStackTrace()
                        }

                        override fun onResponse(call: Call<String>, response: Response<String>) {
                            if (response.isSuccessful) {
                                Log.d("MY_TEST", "Success send to server")
                                // The token is stored only after a successful response, so a
                                // failed or rejected send leaves the stored value unchanged.
                                PushStore.savePushToken(context, serverId, pushToken)

                            } else {
                                // A failed response with no error body returns without logging
                                // anything.
                                val errorMessage = response.errorBody()?.string() ?: return
                                Log.d("MY_TEST", "Error body message($errorMessage)")
                            }
                        }
                    })
            }
        }
    }

    private fun onTokenTask(task: Task<String>) {
        if (task.isSuccessful) {
            val token = task.result ?: return

            Log.d("MY_TEST", "isSuccessful getting newToken serverId:$serverId, Token:$token")
            if (!PushStore.hasMatchingToken(context, serverId, token)) {
                sendPushToken(token)
            }

        } else {
            task.exception?.printStackTrace()
        }
    }

}
