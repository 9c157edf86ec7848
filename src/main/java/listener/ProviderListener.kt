/*
 * Subclasses implement onLocation and may override the provider hooks, while the three forwarders
 * route the system callbacks to them.
 */
package listener

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

/**
 * Hands out one LocationListener per provider; each forwards fixes and provider switches here.
 */
abstract class ProviderListener(private val defaultProvider: String) {
    /**
     * Separate instances let each provider's listener be registered and removed on its own, since
     * the location service tells listeners apart by object.
     */
    private val gps = forwarder()
    private val network = forwarder()
    private val passive = forwarder()

    abstract fun onLocation(location: Location, provider: String)

    open fun onProviderEnabled(provider: String) {}

    open fun onProviderDisabled(provider: String) {}

    fun distanceFor(meters: Int) = meters.toFloat()

    /**
     * Converts seconds to milliseconds: 30 gives 30000.
     */
    fun timeFor(seconds: Int) = seconds * 1000L

    fun gpsListener(): LocationListener? = gps

    fun networkListener(): LocationListener? = network

    fun passiveListener(): LocationListener? = passive

    private fun forwarder() = object : LocationListener {
        override fun onLocationChanged(location: Location) =
            onLocation(location, location.provider ?: defaultProvider)

        override fun onProviderEnabled(provider: String) = this@ProviderListener.onProviderEnabled(provider)

        override fun onProviderDisabled(provider: String) = this@ProviderListener.onProviderDisabled(provider)

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }
}
