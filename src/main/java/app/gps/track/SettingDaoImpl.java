/*
 * Stores tracking settings in gps_track_setting, built on TrackDaoImpl's shared helpers. An insert
 * binds seven text values by position and the modify_on time as a long. Both read methods go
 * through one private query that maps rows by column name, so getAll and getByClientId differ only
 * in their SQL and arguments.
 */
package app.gps.track;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import entity.GpsTrackSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes gps_track_setting rows; modify_on is the only INTEGER column.
 */
public final class SettingDaoImpl implements SettingDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<GpsTrackSetting> insertionAdapter;

  private final SharedSQLiteStatement deleteByServerIdStatement;

  public SettingDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<GpsTrackSetting>(database) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `gps_track_setting` (`client_id`,`filial_id`,`distance`,`interval_time`,`begin_time`,`end_time`,`work_days_count`,`modify_on`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final GpsTrackSetting entity) {
        // bindAll fills slots 1 to 7 in the order of the column list, which is why modify_on is
        // bound on its own at slot 8; reordering either list would store values in the wrong
        // columns.
        TrackDaoImpl.bindAll(statement, entity.getClientId(), entity.getFilialId(), entity.getDistance(),
            entity.getIntervalTime(), entity.getBeginTime(), entity.getEndTime(), entity.getWorkDaysCount());
        statement.bindLong(8, entity.getUpdatedAt());
      }
    };
    // The statement matches on client_id, so every setting row whose client_id equals the argument
    // is removed.
    this.deleteByServerIdStatement = TrackDaoImpl.statement(database, "DELETE FROM gps_track_setting WHERE client_id = ?");
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final GpsTrackSetting setting) {
    TrackDaoImpl.insert(database, insertionAdapter, setting);
  }

  @Override
  public List<GpsTrackSetting> getAll() {
    return query("SELECT * FROM gps_track_setting");
  }

  @Override
  public List<GpsTrackSetting> getByClientId(final String clientId) {
    // The client id is bound as a parameter, so the value needs no quoting; an unknown id yields
    // an empty list.
    return query("SELECT * FROM gps_track_setting WHERE client_id = ?", clientId);
  }

  @Override
  public void deleteByServerId(final String serverId) {
    TrackDaoImpl.execute(database, deleteByServerIdStatement, serverId);
  }

  private List<GpsTrackSetting> query(final String sql, final String... args) {
    final RoomSQLiteQuery _statement = TrackDaoImpl.acquire(sql, args);
    // Room's guard against running this blocking read inside a suspending transaction.
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "client_id");
      final int _cursorIndexOfFilialId = CursorUtil.getColumnIndexOrThrow(_cursor, "filial_id");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfIntervalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "interval_time");
      final int _cursorIndexOfBeginTime = CursorUtil.getColumnIndexOrThrow(_cursor, "begin_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfWorkDaysCount = CursorUtil.getColumnIndexOrThrow(_cursor, "work_days_count");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modify_on");
      // The list is sized from the row count, so it never has to grow while rows are copied.
      final List<GpsTrackSetting> _result = new ArrayList<GpsTrackSetting>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // getString returns null for NULL columns, which the nullable fields accept.
        _result.add(new GpsTrackSetting(_cursor.getString(_cursorIndexOfClientId), _cursor.getString(_cursorIndexOfFilialId),
            _cursor.getString(_cursorIndexOfDistance), _cursor.getString(_cursorIndexOfIntervalTime),
            _cursor.getString(_cursorIndexOfBeginTime), _cursor.getString(_cursorIndexOfEndTime),
            _cursor.getString(_cursorIndexOfWorkDaysCount), _cursor.getLong(_cursorIndexOfUpdatedAt)));
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query to Room's pool even when a column is missing.
      _cursor.close();
      _statement.release();
    }
  }
}
