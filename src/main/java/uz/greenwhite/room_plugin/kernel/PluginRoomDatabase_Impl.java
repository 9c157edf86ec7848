/*
 * Room database implementation for two key-value tables, one keyed by server_id and code, the
 * other by code and lang_code. The two DAO getters create their implementations lazily, once per
 * database instance. createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens
 * and validates the schema at version 1. On open, Room compares the identity hash stored in
 * room_master_table with the expected one. clearAllTables empties both tables in one transaction
 * and then compacts the file.
 */
package uz.greenwhite.room_plugin.kernel;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import pref.PrefDao;
import ref.RefDaoImpl;

import translate.DataDao;
import translate.TranslateDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PluginRoomDatabase_Impl extends PluginRoomDatabase {
    // Cached PrefDao; volatile so the unlocked read in getPrefDao sees a fully constructed
    // instance once it is set.
    private volatile PrefDao refDao;

    // Cached DataDao, filled by getDataDao under the same rule.
    private volatile DataDao translateDao;

    @Override
    public PrefDao getPrefDao() {
        // The unlocked check serves the common case; the second check under the lock keeps two
        // threads from both creating a RefDaoImpl.
        if (refDao != null) {
            return refDao;
        } else {
            synchronized(this) {
                if(refDao == null) {
                    refDao = new RefDaoImpl(this);
                }
                return refDao;
            }
        }
    }

    @Override
    public DataDao getDataDao() {
        // Same double-checked pattern as getPrefDao, using the database object as the lock.
        if (translateDao != null) {
            return translateDao;
        } else {
            synchronized(this) {
                if(translateDao == null) {
                    translateDao = new TranslateDaoImpl(this);
                }
                return translateDao;
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views exist, so only the two table names are tracked, and observers
        // of either table are notified when it changes.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tb_ref_tables","tb_translate_tables");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate version 1; the two hash strings passed after it are the expected and legacy
        // identity hashes checked against room_master_table.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Composite primary keys allow one row per server_id and code pair, and one row
                // per code and lang_code pair.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_ref_tables` (`server_id` TEXT NOT NULL, `code` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`server_id`, `code`))");
                // The unique indexes must be created here because onValidateSchema expects them;
                // without them a fresh database would fail validation on open.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `tb_ref_tables_u1` ON `tb_ref_tables` (`server_id`, `code`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_translate_tables` (`code` TEXT NOT NULL, `lang_code` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`code`, `lang_code`))");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `tb_translate_tables_u1` ON `tb_translate_tables` (`code`, `lang_code`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The stored identity hash equals the first hash given to RoomOpenHelper, which
                // lets later opens confirm the schema still matches.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '225371f43f05897a3c505022eca61b35')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // room_master_table is not dropped; createAllTables rewrites its row with INSERT
                // OR REPLACE.
                _db.execSQL("DROP TABLE IF EXISTS `tb_ref_tables`");
                _db.execSQL("DROP TABLE IF EXISTS `tb_translate_tables`");
                // Callbacks hear about the destructive migration only after both tables are gone.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set before internalInitInvalidationTracker and the callbacks, so they
                // see the open database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                // Removes Room's full-text search sync triggers after a migration; neither table
                // here is a full-text table.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // For the expected columns, the fourth argument is the position in the primary key
                // (1 and 2 for the key columns, 0 for value), and all three are NOT NULL TEXT with
                // no default.
                final HashMap<String, TableInfo.Column> _columnsTbRefTables = new HashMap<String, TableInfo.Column>(3);
                _columnsTbRefTables.put("server_id", new TableInfo.Column("server_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTbRefTables.put("code", new TableInfo.Column("code", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTbRefTables.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTbRefTables = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTbRefTables = new HashSet<TableInfo.Index>(1);
                _indicesTbRefTables.add(new TableInfo.Index("tb_ref_tables_u1", true, Arrays.asList("server_id", "code"), Arrays.asList("ASC", "ASC")));
                final TableInfo _infoTbRefTables = new TableInfo("tb_ref_tables", _columnsTbRefTables, _foreignKeysTbRefTables, _indicesTbRefTables);
                final TableInfo _existingTbRefTables = TableInfo.read(_db, "tb_ref_tables");
                // A mismatch returns a failed result carrying both descriptions, and
                // RoomOpenHelper then throws IllegalStateException with that message.
                if (! _infoTbRefTables.equals(_existingTbRefTables)) {
                    return new RoomOpenHelper.ValidationResult(false, "tb_ref_tables(uz.greenwhite.room_plugin.kernel.ref.RefTable).\n"
                            + " Expected:\n" + _infoTbRefTables + "\n"
                            + " Found:\n" + _existingTbRefTables);
                }
                final HashMap<String, TableInfo.Column> _columnsTbTranslateTables = new HashMap<String, TableInfo.Column>(3);
                _columnsTbTranslateTables.put("code", new TableInfo.Column("code", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTbTranslateTables.put("lang_code", new TableInfo.Column("lang_code", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsTbTranslateTables.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTbTranslateTables = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTbTranslateTables = new HashSet<TableInfo.Index>(1);
                _indicesTbTranslateTables.add(new TableInfo.Index("tb_translate_tables_u1", true, Arrays.asList("code", "lang_code"), Arrays.asList("ASC", "ASC")));
                final TableInfo _infoTbTranslateTables = new TableInfo("tb_translate_tables", _columnsTbTranslateTables, _foreignKeysTbTranslateTables, _indicesTbTranslateTables);
                final TableInfo _existingTbTranslateTables = TableInfo.read(_db, "tb_translate_tables");
                // Checked only when tb_ref_tables matched, so the first mismatch is the one
                // reported.
                if (! _infoTbTranslateTables.equals(_existingTbTranslateTables)) {
                    return new RoomOpenHelper.ValidationResult(false, "tb_translate_tables(uz.greenwhite.room_plugin.kernel.tr.TranslateTable).\n"
                            + " Expected:\n" + _infoTbTranslateTables + "\n"
                            + " Found:\n" + _existingTbTranslateTables);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "225371f43f05897a3c505022eca61b35", "d446597cec5c3ad554ef5285d31c574b");
        // The file name comes from the configuration; a null name gives an in-memory database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless main-thread queries are allowed.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so either both tables are emptied or neither is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `tb_ref_tables`");
            _db.execSQL("DELETE FROM `tb_translate_tables`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The full checkpoint writes the write-ahead log back into the main file before VACUUM
            // shrinks it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM fails inside a transaction, so it is skipped when the caller holds an outer
            // one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public List<Migration> getAutoMigrations(
            Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations are declared, and getRequiredAutoMigrationSpecs likewise returns an
        // empty set.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _specsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _specsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the converters its implementation declares, so Room can check
        // that they were supplied to the builder.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(PrefDao.class, RefDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(DataDao.class, TranslateDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
