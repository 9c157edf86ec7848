/*
 * Builds one shared Room database per process for the auto-sync code, exposing a reference-table
 * DAO and a log DAO whose implementations come from the subclass Room instantiates. Only the first
 * call's context is used, and main-thread queries are allowed.
 */
package uz.greenwhite.auto_sync.ref;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.sync2.AutoSyncLogDaoBase;
import app.sync2.AutoSyncMigrations;
import app.sync2.RefTableDaoBase;

public abstract class AutoSyncDatabase extends RoomDatabase {

    private static volatile AutoSyncDatabase instance;
    public static final Object lock = new Object();

    public static AutoSyncDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // The second null check inside the lock keeps two first callers on one
                    // instance. The holder's migrations are tried first, and tables are dropped
                    // and rebuilt only when none covers the upgrade.
                    instance = Room.databaseBuilder(context, AutoSyncDatabase.class, "auto_sync_database_v1")
                            .allowMainThreadQueries()
                            .addMigrations(AutoSyncMigrations.Holder.get())
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract RefTableDaoBase getRefTableDao();

    public abstract AutoSyncLogDaoBase getLogDao();
}
