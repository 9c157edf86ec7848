/*
 * Answers whether any running service that ActivityManager lists has exactly this class name;
 * Int.MAX_VALUE asks for all of them.
 */
package util

import android.app.ActivityManager
import android.content.Context

object ServiceChecker {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isRunning(context: Context, className: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.getRunningServices(Int.MAX_VALUE).any { it.service.className == className }
    }
}
