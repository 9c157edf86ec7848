/*
 * Opens the system screen that asks to exempt a package from battery optimizations, and on return
 * asks PowerManager for the current state instead of reading the result code.
 */
package support

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContract

/**
 * Asks to exempt the package given as input from battery optimizations; the result tells whether
 * the activity's package is exempt.
 */
class ActivityContract(private val activity: Context) :
    ActivityResultContract<String, Boolean>() {
    override fun createIntent(context: Context, input: String): Intent {
        return Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$input"))
    }

    /**
     * resultCode and intent are ignored, so a dismissed screen still yields true if the exemption
     * was already in place.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(activity.packageName)
    }
}
