/*
 * Holds the account, notification and notification type identifiers, mapped by Gson under
 * snake_case keys.
 */
package app.push

import com.google.gson.annotations.SerializedName

data class SelectedPushMessage(
    @SerializedName("account_id")
    val accountId: String,

    @SerializedName("notification_id")
    val notificationId: String,

    @SerializedName("notification_type")
    val notificationType: String
)
