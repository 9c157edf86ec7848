/*
 * Supplies the Room migration list for the auto-sync database, currently one step from version 1
 * to 2, handed to Java through the static Holder.get.
 */
package app.sync2

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class AutoSyncMigrations {
    object Holder {
        /**
         * Version 1 held only tb_ref_tables; it is kept. Logs expire anyway, so their table is
         * created anew.
         */
        @JvmStatic
        fun get(): Array<Migration> = arrayOf(object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS leaves an existing table and its rows alone and creates a missing
                // one with the composite key.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tb_ref_tables` (`server_id` TEXT NOT NULL, `code` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`server_id`, `code`))")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `tb_ref_tables_u1` ON `tb_ref_tables` (`server_id`, `code`)")
                // The drop must come first, because CREATE TABLE IF NOT EXISTS alone would leave
                // an old log table with its old columns in place; all stored log rows are
                // discarded.
                db.execSQL("DROP TABLE IF EXISTS `auto_sync_log_tables`")
                db.execSQL("CREATE TABLE IF NOT EXISTS `auto_sync_log_tables` (`auto_sync_log_id` TEXT NOT NULL, `server_id` TEXT NOT NULL, `filial_id` TEXT NOT NULL, `job_request_time` TEXT NOT NULL, `job_start_time` TEXT NOT NULL, `entries_count` TEXT NOT NULL, `body_size_byte` TEXT NOT NULL, `result_data_size_byte` TEXT NOT NULL, `status_code` TEXT NOT NULL, `network_type` TEXT NOT NULL, `battery_level` TEXT NOT NULL, `error_message` TEXT NOT NULL, `time_zone` TEXT NOT NULL, `stacktrace` TEXT NOT NULL, `job_end_time` TEXT NOT NULL, `sync_kind` TEXT NOT NULL, `expiry_time` TEXT NOT NULL, `extra_sync_status_code` TEXT NOT NULL, `extra_sync_error_message` TEXT NOT NULL, PRIMARY KEY(`auto_sync_log_id`))")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `auto_sync_log_tables_u1` ON `auto_sync_log_tables` (`auto_sync_log_id`)")
            }
        })
    }
}
