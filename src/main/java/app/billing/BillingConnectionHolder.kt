/*
 * Holds a BillingClient, a Handler on the main looper by default, and an empty private set of
 * listeners.
 */
package app.billing

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient

class BillingConnectionHolder(
    private val billingClient: BillingClient,
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
) {

    private val listeners = mutableSetOf<Any>()

}
