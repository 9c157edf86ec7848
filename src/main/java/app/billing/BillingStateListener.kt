/*
 * Implements BillingClient's connection callbacks as no-ops and holds the config, utilities
 * provider and connection holder it is given.
 */
package app.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.yandex.metrica.impl.ob.p_2
import com.yandex.metrica.impl.ob.q_2

public class BillingStateListener @JvmOverloads constructor(
    private val config: p_2,
    private val billingClient: BillingClient,
    private val utilsProvider: q_2,
    private val connectionHolder: BillingConnectionHolder = BillingConnectionHolder(billingClient)
) : BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) = Unit

    override fun onBillingServiceDisconnected() = Unit

}
