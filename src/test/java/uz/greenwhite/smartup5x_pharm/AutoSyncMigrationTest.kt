/*
 * Builds a version-1 auto-sync database file by hand with one ref row and runs the auto-sync start
 * step on it. It then reads the row back over the channel and checks that the file is now at
 * version 2. A plain Application is configured so that nothing opens the file before it is
 * written. A second test pins the values of two ResourceIds.
 */
package uz.greenwhite.smartup5x_pharm

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import autosync.ResourceIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import setup.AutoSyncSetup
import uz.greenwhite.auto_sync.ref.AutoSyncDatabase

/** A plain Application, so that a version-1 file is in place before the app's auto-sync start step opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoSyncMigrationTest {
    @Test
    fun versionOneFileOpensAtVersionTwoKeepingRefRows() {
        val app = RuntimeEnvironment.getApplication()
        // The databases directory may not exist yet in a fresh environment.
        val path = app.getDatabasePath("auto_sync_database_v1").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).apply {
            execSQL("CREATE TABLE tb_ref_tables (server_id TEXT NOT NULL, code TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY(server_id, code))")
            execSQL("INSERT INTO tb_ref_tables VALUES ('m1', 'LASTSTAMP', '77')")
            // Sets SQLite's user_version, which the opener compares with its own version to decide
            // on migration.
            version = 1
            close()
        }
        // Opens the file before the app starts, so the migration from version 1 happens here.
        AutoSyncSetup.attachTo(app)
        val dart = AppHarness.dart(AppHarness.start())
        assertEquals("77", AppHarness.call(dart, "uz.greenwhite.auto_sync_channel", "ref_dao",
            mapOf("method" to "load", "server_id" to "m1", "code" to "LASTSTAMP")).value)
        assertEquals(2, AutoSyncDatabase.getInstance(app).openHelper.readableDatabase.version)
    }

    @Test
    fun resourceIdsKeepTheirPinnedValues() {
        // Compared with fixed numbers, so any change to either id fails here.
        assertEquals(2131820721, ResourceIds.syncInformationId)
        assertEquals(2131820722, ResourceIds.syncTitleId)
    }
}
