/*
 * Offers a default initializeServices that opens the tracking database, then registers the alarms
 * and the two periodic workers, all with the same application context.
 */
package tracking

import android.content.Context
import battery.BatteryOptimizer
import uz.greenwhite.gps_tracking_plugin.db.GpsTrackingDatabase
import uz.greenwhite.gps_tracking_plugin.services.MyWorker
import uz.greenwhite.gps_tracking_plugin.services.SendGpsWorker

/**
 * Initializes the database and the background workers.
 */
interface ServiceInitializer {
    fun initializeServices(applicationContext: Context) {
        GpsTrackingDatabase.getOrCreate(applicationContext)
        BatteryOptimizer.setupAlarms(applicationContext)
        BatteryOptimizer.scheduleExactAlarm(applicationContext)
        MyWorker.scheduleWorker(applicationContext)
        SendGpsWorker.scheduleWorker(applicationContext)
    }
}
