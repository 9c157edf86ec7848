/*
 * Stores recorded fixes in gps_track and provides the static helpers that every DAO here uses to
 * bind text, run shared statements in a transaction and read pooled queries. The calls fit
 * together in a cycle. getDates lists the days that have untagged fixes, updateRequestId tags each
 * day, getRequestIds and getTracksByRequest read a batch, and delete removes that batch. Reads
 * sort on track_time cast to an integer because the column is text.
 */
package app.gps.track;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import entity.GpsTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes gps_track rows; every column is text. The static helpers are shared by the
 * other DAOs of this package.
 */
public final class TrackDaoImpl implements TrackDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<GpsTrack> insertionAdapter;

  private final SharedSQLiteStatement updateRequestIdStatement;

  private final SharedSQLiteStatement updateDateTimeStatement;

  private final SharedSQLiteStatement deleteStatement;

  public TrackDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<GpsTrack>(database) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE overwrites a row whose key clashes with the new one instead of
        // failing.
        return "INSERT OR REPLACE INTO `gps_track` (`client_id`,`original_client_id`,`track_time`,`date`,`time`,`location`,`accuracy`,`provider`,`request_id`,`filial_id`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final GpsTrack entity) {
        // uniqueId goes to client_id and clientId to original_client_id, matching the reads in
        // query.
        bindAll(statement, entity.getUniqueId(), entity.getClientId(), entity.getTrackTime(), entity.getDate(),
            entity.getTime(), entity.getLocation(), entity.getAccuracy(), entity.getProvider(),
            entity.getRequestId(), entity.getFilialId());
      }
    };
    // Only tracks without a request id get one, so a batch already handed out keeps its id.
    this.updateRequestIdStatement = statement(database, "UPDATE gps_track SET request_id = ? WHERE date = ? AND request_id IS NULL");
    // The parameters run date, time, then client_id and track_time, the order in which
    // updateDateTime passes them; that last pair picks the fix to rewrite.
    this.updateDateTimeStatement = statement(database, "UPDATE gps_track SET date = ?, time = ? WHERE client_id = ? AND track_time = ?");
    // In SQL a NULL filial_id or request_id never equals a bound value, so such rows are never
    // removed here.
    this.deleteStatement = statement(database, "DELETE FROM gps_track WHERE original_client_id = ? AND filial_id = ? AND request_id = ?");
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final GpsTrack track) {
    insert(database, insertionAdapter, track);
  }

  @Override
  public List<GpsTrack> getAll() {
    return query("SELECT * FROM gps_track");
  }

  @Override
  public List<String> getDates() {
    // Lists exactly the dates that updateRequestId can still tag, since both filter on request_id
    // IS NULL; DISTINCT returns each date once.
    return queryStrings(database, "SELECT DISTINCT date FROM gps_track WHERE request_id IS NULL");
  }

  @Override
  public void updateRequestId(final String date, final String requestId) {
    // The arguments follow the placeholders, request id first and date second; a date with no
    // untagged rows updates nothing.
    execute(database, updateRequestIdStatement, requestId, date);
  }

  @Override
  public void updateDateTime(final String uniqueId, final String trackTime, final String date, final String time) {
    // uniqueId matches the client_id column, which holds the combined client and filial key.
    execute(database, updateDateTimeStatement, date, time, uniqueId, trackTime);
  }

  @Override
  public List<String> getRequestIds(final String clientId) {
    // Ids are ordered as text, so they come back sorted as strings rather than as numbers.
    return queryStrings(database, "SELECT DISTINCT request_id FROM gps_track WHERE original_client_id = ? AND request_id IS NOT NULL ORDER BY request_id", clientId);
  }

  @Override
  public List<GpsTrack> getTracksByRequest(final String clientId, final String filialId, final String requestId) {
    // The cast makes the order numeric: stored text 900 and 1000 sorts as 900 before 1000, where
    // plain text order would put 1000 first.
    return query("SELECT * FROM gps_track WHERE original_client_id = ? AND filial_id = ? AND request_id = ? ORDER BY CAST(track_time AS INTEGER)", clientId, filialId, requestId);
  }

  @Override
  public List<GpsTrack> getTracksByClient(final String clientId, final String filialId) {
    return query("SELECT * FROM gps_track WHERE original_client_id = ? AND filial_id = ? ORDER BY CAST(track_time AS INTEGER)", clientId, filialId);
  }

  @Override
  public GpsTrack getLastTrack() {
    // Newest fix across all clients; an empty table gives an empty list and so null.
    final List<GpsTrack> _result = query("SELECT * FROM gps_track ORDER BY CAST(track_time AS INTEGER) DESC LIMIT 1");
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public GpsTrack getLastTrackFor(final String clientId, final String filialId) {
    final List<GpsTrack> _result = query("SELECT * FROM gps_track WHERE original_client_id = ? AND filial_id = ? ORDER BY CAST(track_time AS INTEGER) DESC LIMIT 1", clientId, filialId);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public void delete(final String clientId, final String filialId, final String requestId) {
    execute(database, deleteStatement, clientId, filialId, requestId);
  }

  private List<GpsTrack> query(final String sql, final String... args) {
    final RoomSQLiteQuery _statement = acquire(sql, args);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column indices are looked up by name once per query, and getColumnIndexOrThrow fails at
      // once if a column is missing from the result.
      final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "client_id");
      final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "original_client_id");
      final int _cursorIndexOfTrackTime = CursorUtil.getColumnIndexOrThrow(_cursor, "track_time");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "request_id");
      final int _cursorIndexOfFilialId = CursorUtil.getColumnIndexOrThrow(_cursor, "filial_id");
      final List<GpsTrack> _result = new ArrayList<GpsTrack>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // getString gives null for the nullable request_id and filial_id.
        _result.add(new GpsTrack(_cursor.getString(_cursorIndexOfUniqueId), _cursor.getString(_cursorIndexOfClientId),
            _cursor.getString(_cursorIndexOfTrackTime), _cursor.getString(_cursorIndexOfDate),
            _cursor.getString(_cursorIndexOfTime), _cursor.getString(_cursorIndexOfLocation),
            _cursor.getString(_cursorIndexOfAccuracy), _cursor.getString(_cursorIndexOfProvider),
            _cursor.getString(_cursorIndexOfRequestId), _cursor.getString(_cursorIndexOfFilialId)));
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in finally, so a failed lookup leaks
      // neither.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Wraps the SQL in a SharedSQLiteStatement, which Room compiles once and hands out through
   * acquire; every acquire must be paired with a release, as execute does.
   */
  static SharedSQLiteStatement statement(final RoomDatabase database, final String sql) {
    return new SharedSQLiteStatement(database) {
      @Override
      protected String createQuery() {
        return sql;
      }
    };
  }

  // Null values are bound as SQL NULL.
  static void bindAll(final SupportSQLiteProgram program, final String... values) {
    // SQLite parameters are 1-based, so value i goes to slot i + 1; three values fill slots 1, 2
    // and 3.
    for (int _i = 0; _i < values.length; _i++) {
      if (values[_i] == null) {
        program.bindNull(_i + 1);
      } else {
        program.bindString(_i + 1, values[_i]);
      }
    }
  }

  static RoomSQLiteQuery acquire(final String sql, final String... args) {
    // The pooled query is sized by the argument count, so sql must hold exactly args.length
    // placeholders, and the caller must release it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    bindAll(_statement, args);
    return _statement;
  }

  static <T> void insert(final RoomDatabase database, final EntityInsertionAdapter<T> adapter, final T entity) {
    database.assertNotSuspendingTransaction();
    // If setTransactionSuccessful is not reached, the endTransaction in finally rolls the insert
    // back, so an exception leaves the table unchanged.
    database.beginTransaction();
    try {
      adapter.insert(entity);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  static void execute(final RoomDatabase database, final SharedSQLiteStatement shared, final String... args) {
    database.assertNotSuspendingTransaction();
    // Binding happens before the transaction starts; the release in finally returns the statement
    // for reuse even when the update throws.
    final SupportSQLiteStatement _stmt = shared.acquire();
    bindAll(_stmt, args);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      shared.release(_stmt);
    }
  }

  static List<String> queryStrings(final RoomDatabase database, final String sql, final String... args) {
    final RoomSQLiteQuery _statement = acquire(sql, args);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Only column 0 is read, so the SQL must select the wanted value first; NULL values come
      // back as null.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(_cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
