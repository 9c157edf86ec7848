/*
 * Keeps one process-wide Room database holding auto-send settings, tracks and settings, reached
 * through the companion object. getOrCreate builds it lazily under a lock, buildDatabase always
 * replaces the held instance, and requireInstance only reads it, so one of the first two must have
 * run before requireInstance is called.
 */
package uz.greenwhite.gps_tracking_plugin.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.gps.track.AutoSendSettingDao
import app.gps.track.SettingDao
import app.gps.track.TrackDao
import androidx.arch.core.executor.ArchTaskExecutor

abstract class GpsTrackingDatabase : RoomDatabase() {
    abstract fun getAutoSendSettingDao(): AutoSendSettingDao
    abstract fun getTrackDao(): TrackDao
    abstract fun getSettingsDao(): SettingDao

    companion object {
        /**
         * Volatile so that the unlocked null check in getOrCreate sees an instance written by
         * another thread.
         */
        @Volatile
        private var instance: GpsTrackingDatabase? = null
        private val lock = Any()

        @Throws(Exception::class)
        fun requireInstance(): GpsTrackingDatabase {
            // Throws instead of building, because no Context is available here.
            if(instance == null){
                throw Exception("Database object is null.")
            }
            return instance!!
        }

        fun getOrCreate(context: Context): GpsTrackingDatabase {
            if (this.instance == null) {
                synchronized(lock) {
                    // buildDatabase takes the same lock again; JVM monitors are reentrant, so this
                    // nested entry does not block.
                    if (this.instance == null) buildDatabase(context)
                }
            }
            return this.instance!!
        }

        fun buildDatabase(ctx: Context): GpsTrackingDatabase {
            return synchronized(lock) {
                // allowMainThreadQueries lets DAO calls run on the main thread.
                // fallbackToDestructiveMigration drops and recreates the tables when a schema
                // version change has no migration, which loses the stored rows.
                this.instance = Room.databaseBuilder(
                    ctx,
                    GpsTrackingDatabase::class.java,
                    "gps_tracking_database"
                ).allowMainThreadQueries().setQueryExecutor(ArchTaskExecutor.getIOThreadExecutor()).fallbackToDestructiveMigration().build()
                this.instance!!
            }
        }
    }
}
