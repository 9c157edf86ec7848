/*
 * Keeps one process-wide Room database that exposes the preference and data DAOs; getDatabase
 * builds it once under a lock and returns the cached copy afterwards.
 */
package uz.greenwhite.room_plugin.kernel

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import pref.PrefDao
import translate.DataDao

abstract class PluginRoomDatabase : RoomDatabase() {
    abstract fun getPrefDao(): PrefDao
    abstract fun getDataDao(): DataDao

    companion object {
        @Volatile
        private var instance: PluginRoomDatabase? = null
        val lock = Any()

        fun getDatabase(context: Context?): PluginRoomDatabase {
            return instance ?: synchronized(lock) {
                // The null check is repeated inside the lock so that two racing callers build only
                // one database; context must be non-null on that first build.
                instance ?: Room.databaseBuilder(
                    context!!,
                    PluginRoomDatabase::class.java,
                    "room_plugin_database_v1"
                )
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build().also { instance = it }
            }
        }
    }
}
