/*
 * Implements the Room database behind AutoSyncDatabase for two tables: tb_ref_tables, keyed by
 * server and code, and auto_sync_log_tables, keyed by log id. createOpenHelper gives Room a
 * delegate that creates the schema, drops it on a destructive migration, forwards lifecycle events
 * to registered callbacks and checks the on-disk tables after migrations. Each DAO is built
 * lazily, at most once per database object. The invalidation tracker, clearAllTables and the
 * create, drop and validate steps all list the same table names, so a new table must be added to
 * every list.
 */
package uz.greenwhite.auto_sync.ref;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.sync2.AutoSyncLogDaoBase;
import app.sync2.AutoSyncLogDao;
import app.sync2.RefTableDaoBase;
import app.sync2.RefTableDaoImpl;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's databaseBuilder loads this class by the base class name plus the _Impl suffix, so its
 * name and package must stay in step with AutoSyncDatabase.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AutoSyncDatabase_Impl extends AutoSyncDatabase {
  // Each DAO field starts null and is set once. It is volatile so a thread reading it outside the
  // lock never sees a half-built object.
  private volatile RefTableDaoBase refTableDao;

  private volatile AutoSyncLogDaoBase logDao;

  @Override
  public AutoSyncLogDaoBase getLogDao() {
    // Double-checked creation: two threads calling at once may both see null here, but the second
    // to take the lock finds the field already set and returns the same DAO.
    if (logDao != null) {
      return logDao;
    } else {
      synchronized(this) {
        if(logDao == null) {
          logDao = new AutoSyncLogDao(this);
        }
        return logDao;
      }
    }
  }

  @Override
  public RefTableDaoBase getRefTableDao() {
    if (refTableDao != null) {
      return refTableDao;
    } else {
      synchronized(this) {
        if(refTableDao == null) {
          refTableDao = new RefTableDaoImpl(this);
        }
        return refTableDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two table names can be observed, and Room rejects an observer that names any
    // other table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tb_ref_tables","auto_sync_log_tables");
  }

  @Override
  public void clearAllTables() {
    // This throws on the main thread unless main-thread queries were allowed. getInstance allows
    // them, so the check passes for that instance.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables end up empty or, on failure,
      // neither changes.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tb_ref_tables`");
      _db.execSQL("DELETE FROM `auto_sync_log_tables`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint copies WAL content back into the main file before VACUUM compacts it.
      // VACUUM is skipped while a caller's outer transaction is still open, because SQLite will
      // not vacuum inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 is the schema version. A version 1 file is upgraded with the migrations given to
    // the builder, and getInstance's fallback drops and recreates both tables when no migration
    // covers the step from 1 to 2.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The primary key spans server_id, then code. One server can hold many codes, but each
        // pair appears only once, and any change here must match the column list in
        // onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_ref_tables` (`server_id` TEXT NOT NULL, `code` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`server_id`, `code`))");
        // This index must also appear in onValidateSchema with the same name, uniqueness and
        // columns, or validation after a migration fails.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `tb_ref_tables_u1` ON `tb_ref_tables` (`server_id`, `code`)");
        // Every column is TEXT NOT NULL, including counts, sizes and times, so an insert with a
        // null in any field fails with a constraint error.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `auto_sync_log_tables` (`auto_sync_log_id` TEXT NOT NULL, `server_id` TEXT NOT NULL, `filial_id` TEXT NOT NULL, `job_request_time` TEXT NOT NULL, `job_start_time` TEXT NOT NULL, `entries_count` TEXT NOT NULL, `body_size_byte` TEXT NOT NULL, `result_data_size_byte` TEXT NOT NULL, `status_code` TEXT NOT NULL, `network_type` TEXT NOT NULL, `battery_level` TEXT NOT NULL, `error_message` TEXT NOT NULL, `time_zone` TEXT NOT NULL, `stacktrace` TEXT NOT NULL, `job_end_time` TEXT NOT NULL, `sync_kind` TEXT NOT NULL, `expiry_time` TEXT NOT NULL, `extra_sync_status_code` TEXT NOT NULL, `extra_sync_error_message` TEXT NOT NULL, PRIMARY KEY(`auto_sync_log_id`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `auto_sync_log_tables_u1` ON `auto_sync_log_tables` (`auto_sync_log_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written at id 42 must equal the first hash passed to RoomOpenHelper
        // below. Room compares them on open and refuses a file whose stored hash differs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '51fd4ab65f1919858f39e165a78b4283')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `tb_ref_tables`");
        _db.execSQL("DROP TABLE IF EXISTS `auto_sync_log_tables`");
        // Registered callbacks run after both tables are dropped and before createAllTables
        // rebuilds them, so they can react to the lost data.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // This runs only when the file is first created, after createAllTables, so callbacks can
        // seed rows into the fresh tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase is set before internalInitInvalidationTracker and the callbacks, so any code
      // they run can already query through this database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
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
        // Removes any Room FTS content-sync triggers before migrations run. Neither table here is
        // an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsTbRefTables = new HashMap<String, TableInfo.Column>(3);
        // The column arguments are name, type, not-null flag and 1-based primary key position,
        // with 0 meaning not in the key. server_id is 1 and code is 2, matching PRIMARY
        // KEY(server_id, code).
        _columnsTbRefTables.put("server_id", new TableInfo.Column("server_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTbRefTables.put("code", new TableInfo.Column("code", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTbRefTables.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbRefTables = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbRefTables = new HashSet<TableInfo.Index>(1);
        _indicesTbRefTables.add(new TableInfo.Index("tb_ref_tables_u1", true, Arrays.asList("server_id","code"), Arrays.asList("ASC","ASC")));
        final TableInfo _infoTbRefTables = new TableInfo("tb_ref_tables", _columnsTbRefTables, _foreignKeysTbRefTables, _indicesTbRefTables);
        // Reads the table as it exists in the file. If its columns, keys or indices differ from
        // the expected description, the message lists both, and RoomOpenHelper stops the open with
        // an error.
        final TableInfo _existingTbRefTables = TableInfo.read(_db, "tb_ref_tables");
        if (! _infoTbRefTables.equals(_existingTbRefTables)) {
          return new RoomOpenHelper.ValidationResult(false, "tb_ref_tables(uz.greenwhite.auto_sync.ref.RefTable).\n"
                  + " Expected:\n" + _infoTbRefTables + "\n"
                  + " Found:\n" + _existingTbRefTables);
        }
        final HashMap<String, TableInfo.Column> _columnsAutoSyncLogTables = new HashMap<String, TableInfo.Column>(19);
        _columnsAutoSyncLogTables.put("auto_sync_log_id", new TableInfo.Column("auto_sync_log_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("server_id", new TableInfo.Column("server_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("filial_id", new TableInfo.Column("filial_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("job_request_time", new TableInfo.Column("job_request_time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("job_start_time", new TableInfo.Column("job_start_time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("entries_count", new TableInfo.Column("entries_count", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("body_size_byte", new TableInfo.Column("body_size_byte", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("result_data_size_byte", new TableInfo.Column("result_data_size_byte", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("status_code", new TableInfo.Column("status_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("network_type", new TableInfo.Column("network_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("battery_level", new TableInfo.Column("battery_level", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("error_message", new TableInfo.Column("error_message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("time_zone", new TableInfo.Column("time_zone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("stacktrace", new TableInfo.Column("stacktrace", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("job_end_time", new TableInfo.Column("job_end_time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("sync_kind", new TableInfo.Column("sync_kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("expiry_time", new TableInfo.Column("expiry_time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("extra_sync_status_code", new TableInfo.Column("extra_sync_status_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSyncLogTables.put("extra_sync_error_message", new TableInfo.Column("extra_sync_error_message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAutoSyncLogTables = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAutoSyncLogTables = new HashSet<TableInfo.Index>(1);
        _indicesAutoSyncLogTables.add(new TableInfo.Index("auto_sync_log_tables_u1", true, Arrays.asList("auto_sync_log_id"), Arrays.asList("ASC")));
        final TableInfo _infoAutoSyncLogTables = new TableInfo("auto_sync_log_tables", _columnsAutoSyncLogTables, _foreignKeysAutoSyncLogTables, _indicesAutoSyncLogTables);
        final TableInfo _existingAutoSyncLogTables = TableInfo.read(_db, "auto_sync_log_tables");
        if (! _infoAutoSyncLogTables.equals(_existingAutoSyncLogTables)) {
          return new RoomOpenHelper.ValidationResult(false, "auto_sync_log_tables(uz.greenwhite.auto_sync.ref.AutoSyncLogTable).\n"
                  + " Expected:\n" + _infoAutoSyncLogTables + "\n"
                  + " Found:\n" + _existingAutoSyncLogTables);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "51fd4ab65f1919858f39e165a78b4283", "a9c5ec6ddf466b10a03eca10af7f795c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so whichever SQLite helper the builder chose opens
    // the named file with the callback above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no auto-migrations, so upgrades depend only on the migrations and fallback set on
    // the builder.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO interface to the converter classes its implementation needs. Room checks at
    // initialization that each listed converter was supplied on the builder.
    _typeConvertersMap.put(RefTableDaoBase.class, RefTableDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AutoSyncLogDaoBase.class, AutoSyncLogDao.getRequiredConverters());
    return _typeConvertersMap;
  }
}
