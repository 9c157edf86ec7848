/*
 * Implements the Room database behind GpsTrackingDatabase for three tables: gps_track,
 * gps_track_setting and auto_send_setting. createOpenHelper gives Room a delegate that creates the
 * schema at version 2, drops and rebuilds it on a destructive migration, forwards create, open and
 * destructive events to registered callbacks, and checks each table on disk against its expected
 * description after migrations. Each of the three DAOs is built lazily, at most once per database
 * object. The same table names are repeated in the tracker, clearAllTables, createAllTables,
 * dropAllTables and onValidateSchema, so a schema change has to touch each of them.
 */
package uz.greenwhite.gps_tracking_plugin.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.gps.track.AutoSendSettingDao;
import app.gps.track.AutoSendSettingDaoImpl;
import app.gps.track.SettingDao;
import app.gps.track.SettingDaoImpl;
import app.gps.track.TrackDao;
import app.gps.track.TrackDaoImpl;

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
 * Room looks this class up by the base class name plus _Impl, so it must keep that name in the
 * base class's package.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GpsTrackingDatabase_Impl extends GpsTrackingDatabase {
  // Each DAO field starts null and is set once under the lock. volatile lets the unlocked
  // fast-path read see a fully constructed DAO.
  private volatile TrackDao gpsTrackDao;

  private volatile SettingDao gpsTrackSettingDao;

  private volatile AutoSendSettingDao autoSendSettingDao;

  @Override
  public AutoSendSettingDao getAutoSendSettingDao() {
    // This is the fast path, taken without locking once the DAO exists. The null test is repeated
    // inside the lock so two first callers still end up with the same object.
    if (autoSendSettingDao != null) {
      return autoSendSettingDao;
    } else {
      synchronized(this) {
        if(autoSendSettingDao == null) {
          autoSendSettingDao = new AutoSendSettingDaoImpl(this);
        }
        return autoSendSettingDao;
      }
    }
  }

  @Override
  public TrackDao getTrackDao() {
    // The lock is the database object itself, so all three getters serialize on it only while a
    // DAO is first being created.
    if (gpsTrackDao != null) {
      return gpsTrackDao;
    } else {
      synchronized(this) {
        if(gpsTrackDao == null) {
          gpsTrackDao = new TrackDaoImpl(this);
        }
        return gpsTrackDao;
      }
    }
  }

  @Override
  public SettingDao getSettingsDao() {
    if (gpsTrackSettingDao != null) {
      return gpsTrackSettingDao;
    } else {
      synchronized(this) {
        if(gpsTrackSettingDao == null) {
          gpsTrackSettingDao = new SettingDaoImpl(this);
        }
        return gpsTrackSettingDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views exist, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers may name only these three tables, and InvalidationTracker rejects any other name
    // when an observer is registered.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "gps_track","gps_track_setting","auto_send_setting");
  }

  @Override
  public void clearAllTables() {
    // Refuses the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit together. If one throws, the transaction is never marked
      // successful, and endTransaction rolls every delete back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `gps_track`");
      _db.execSQL("DELETE FROM `gps_track_setting`");
      _db.execSQL("DELETE FROM `auto_send_setting`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Once the transaction ends, a full checkpoint moves WAL pages into the database file.
      // VACUUM then shrinks the file, but only when no enclosing transaction remains, since SQLite
      // rejects VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Opening a version 1 file makes Room look for a migration from 1 to 2 and then validate the
    // result. Without one, Room drops and recreates the tables only if the builder allowed
    // destructive fallback; otherwise opening fails.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // A track row is keyed by client_id and track_time together, so a second point for the
        // same client and time is a key conflict. request_id and filial_id are the only nullable
        // columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `gps_track` (`client_id` TEXT NOT NULL, `original_client_id` TEXT NOT NULL, `track_time` TEXT NOT NULL, `date` TEXT NOT NULL, `time` TEXT NOT NULL, `location` TEXT NOT NULL, `accuracy` TEXT NOT NULL, `provider` TEXT NOT NULL, `request_id` TEXT, `filial_id` TEXT, PRIMARY KEY(`client_id`, `track_time`))");
        // Settings are keyed per client and filial. Every setting value except modify_on may be
        // null, and modify_on is stored as INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `gps_track_setting` (`client_id` TEXT NOT NULL, `filial_id` TEXT NOT NULL, `distance` TEXT, `interval_time` TEXT, `begin_time` TEXT, `end_time` TEXT, `work_days_count` TEXT, `modify_on` INTEGER NOT NULL, PRIMARY KEY(`client_id`, `filial_id`))");
        // There is one row per serverId. The camel-case column name must be spelled the same way
        // in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `auto_send_setting` (`serverId` TEXT NOT NULL, `url` TEXT NOT NULL, `token` TEXT NOT NULL, PRIMARY KEY(`serverId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash that Room checks on each open against the first hash passed to
        // RoomOpenHelper. The two must stay equal, or files created here fail that check.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1fc86bfed296ce1b6977b2bd427c9252')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `gps_track`");
        _db.execSQL("DROP TABLE IF EXISTS `gps_track_setting`");
        _db.execSQL("DROP TABLE IF EXISTS `auto_send_setting`");
        // Runs after the three drops and before createAllTables recreates the tables, so each
        // registered callback can react to the lost data.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Called once when the file is first created, after the tables exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before internalInitInvalidationTracker and the callbacks, so anything they run can
        // already query this database.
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
        // Drops any Room FTS sync triggers ahead of migrations. None of these three tables is an
        // FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsGpsTrack = new HashMap<String, TableInfo.Column>(10);
        // The fourth argument is the 1-based position in the primary key: client_id is 1,
        // track_time is 2 and every other column is 0.
        _columnsGpsTrack.put("client_id", new TableInfo.Column("client_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrack.put("original_client_id", new TableInfo.Column("original_client_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrack.put("track_time", new TableInfo.Column("track_time", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrack.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrack.put("time", new TableInfo.Column("time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrack.put("location", new TableInfo.Column("location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrack.put("accuracy", new TableInfo.Column("accuracy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrack.put("provider", new TableInfo.Column("provider", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is false because the CREATE statement declares request_id and filial_id without
        // NOT NULL. Flipping either flag without changing that statement makes validation fail.
        _columnsGpsTrack.put("request_id", new TableInfo.Column("request_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrack.put("filial_id", new TableInfo.Column("filial_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGpsTrack = new HashSet<TableInfo.ForeignKey>(0);
        // The index set is empty, so an index created on gps_track outside the CREATE statements
        // above makes the comparison fail.
        final HashSet<TableInfo.Index> _indicesGpsTrack = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGpsTrack = new TableInfo("gps_track", _columnsGpsTrack, _foreignKeysGpsTrack, _indicesGpsTrack);
        // Reads the live table. On a mismatch, the result carries both descriptions and
        // RoomOpenHelper raises an error instead of opening, so the later tables are not checked.
        final TableInfo _existingGpsTrack = TableInfo.read(_db, "gps_track");
        if (! _infoGpsTrack.equals(_existingGpsTrack)) {
          return new RoomOpenHelper.ValidationResult(false, "gps_track(uz.greenwhite.gps_tracking_plugin.db.entries.GpsTrack).\n"
                  + " Expected:\n" + _infoGpsTrack + "\n"
                  + " Found:\n" + _existingGpsTrack);
        }
        final HashMap<String, TableInfo.Column> _columnsGpsTrackSetting = new HashMap<String, TableInfo.Column>(8);
        _columnsGpsTrackSetting.put("client_id", new TableInfo.Column("client_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrackSetting.put("filial_id", new TableInfo.Column("filial_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrackSetting.put("distance", new TableInfo.Column("distance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrackSetting.put("interval_time", new TableInfo.Column("interval_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrackSetting.put("begin_time", new TableInfo.Column("begin_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrackSetting.put("end_time", new TableInfo.Column("end_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGpsTrackSetting.put("work_days_count", new TableInfo.Column("work_days_count", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // modify_on is the only INTEGER column and, apart from the two key columns, the only
        // non-null one in this table.
        _columnsGpsTrackSetting.put("modify_on", new TableInfo.Column("modify_on", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGpsTrackSetting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGpsTrackSetting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGpsTrackSetting = new TableInfo("gps_track_setting", _columnsGpsTrackSetting, _foreignKeysGpsTrackSetting, _indicesGpsTrackSetting);
        final TableInfo _existingGpsTrackSetting = TableInfo.read(_db, "gps_track_setting");
        if (! _infoGpsTrackSetting.equals(_existingGpsTrackSetting)) {
          return new RoomOpenHelper.ValidationResult(false, "gps_track_setting(uz.greenwhite.gps_tracking_plugin.db.entries.GpsTrackSetting).\n"
                  + " Expected:\n" + _infoGpsTrackSetting + "\n"
                  + " Found:\n" + _existingGpsTrackSetting);
        }
        final HashMap<String, TableInfo.Column> _columnsAutoSendSetting = new HashMap<String, TableInfo.Column>(3);
        // serverId alone forms the primary key, at position 1.
        _columnsAutoSendSetting.put("serverId", new TableInfo.Column("serverId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSendSetting.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAutoSendSetting.put("token", new TableInfo.Column("token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAutoSendSetting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAutoSendSetting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAutoSendSetting = new TableInfo("auto_send_setting", _columnsAutoSendSetting, _foreignKeysAutoSendSetting, _indicesAutoSendSetting);
        final TableInfo _existingAutoSendSetting = TableInfo.read(_db, "auto_send_setting");
        if (! _infoAutoSendSetting.equals(_existingAutoSendSetting)) {
          return new RoomOpenHelper.ValidationResult(false, "auto_send_setting(uz.greenwhite.gps_tracking_plugin.db.entries.AutoSendServer).\n"
                  + " Expected:\n" + _infoAutoSendSetting + "\n"
                  + " Found:\n" + _existingAutoSendSetting);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "1fc86bfed296ce1b6977b2bd427c9252", "33e6f864b6c6a51748441cf9d09ad308");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper factory and the file name both come from the builder's configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no auto-migrations, so upgrades come only from the migrations and fallback
    // settings supplied on the builder.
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
    // When the database is initialized, Room verifies that every converter class listed for a DAO
    // was supplied on the builder.
    _typeConvertersMap.put(TrackDao.class, TrackDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SettingDao.class, SettingDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AutoSendSettingDao.class, AutoSendSettingDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
