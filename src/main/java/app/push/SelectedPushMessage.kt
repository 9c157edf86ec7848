package app.push

import y9.c_2

/**
 * Keys differ from PushMessage: account_id and notification_type here, account_code and
 * source_code there.
 */
data class SelectedPushMessage(
    @c_2("account_id")
    val accountId: String,

    @c_2("notification_id")
    val notificationId: String,

    @c_2("notification_type")
    val notificationType: String
)
