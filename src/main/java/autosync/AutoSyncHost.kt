/*
 * Gives implementers a default attach that passes the application context to AutoSyncSetup.
 */
package autosync

import android.content.Context
import setup.AutoSyncSetup

interface AutoSyncHost {
    fun attach(applicationContext: Context) {
        AutoSyncSetup.attachTo(applicationContext)
    }
}
