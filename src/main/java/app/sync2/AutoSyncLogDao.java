/*
 * Stores and reads sync log records in the auto_sync_log_tables table through Room. The
 * constructor builds one insertion adapter and two reusable delete statements over the shared
 * RoomDatabase, and the methods run them. insert writes one SyncLog inside a transaction, and
 * deleteExpired removes rows whose expiry_time is at or before today's date. The two finders run
 * fresh SELECT * queries and map each cursor row, column by column, into a new SyncLog. Every
 * column is written and read as a String, so binding and mapping differ only in column name and
 * index.
 */
package app.sync2;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends AutoSyncLogDaoBase. All of its state is final and set once in the constructor, so one
 * instance can serve repeated calls against the same database.
 */
public final class AutoSyncLogDao extends AutoSyncLogDaoBase {
  /**
   * Every transaction, query and shared statement in this class runs against this one database.
   */
  private final RoomDatabase database;

  /**
   * Supplies the INSERT OR REPLACE text and binds a SyncLog's nineteen values into it; insert uses
   * it.
   */
  private final EntityInsertionAdapter<SyncLog> insertionAdapter;

  /**
   * Holds a DELETE by auto_sync_log_id that is acquired and released for each use instead of being
   * rebuilt.
   */
  private final SharedSQLiteStatement deleteByIdStatement;

  /**
   * Reusable DELETE used by deleteExpired. Each acquire must be paired with a release, as
   * deleteExpired does in its finally block.
   */
  private final SharedSQLiteStatement deleteExpiredStatement;

  /**
   * Only constructs the adapter and the statement objects; no SQL is executed here.
   */
  public AutoSyncLogDao(final RoomDatabase database) {
    this.database = database;
    // This anonymous subclass pairs createQuery, which gives the SQL, with bind, which fills its
    // placeholders for one entity at a time.
    this.insertionAdapter = new EntityInsertionAdapter<SyncLog>(database) {
      @Override
      public String createQuery() {
        // The order of this column list sets the placeholder order: placeholder 1 is
        // auto_sync_log_id and placeholder 19 is extra_sync_error_message. Adding a column needs a
        // name here, one more "?", and one more branch in bind at the next index.
        return "INSERT OR REPLACE INTO `auto_sync_log_tables` (`auto_sync_log_id`,`server_id`,`filial_id`,`job_request_time`,`job_start_time`,`entries_count`,`body_size_byte`,`result_data_size_byte`,`status_code`,`network_type`,`battery_level`,`error_message`,`time_zone`,`stacktrace`,`job_end_time`,`sync_kind`,`expiry_time`,`extra_sync_status_code`,`extra_sync_error_message`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds every column in insert order; null values are bound as SQL NULL.
      @Override
      public void bind(final androidx.sqlite.db.SupportSQLiteStatement statement, final SyncLog entity) {
        // Indexes are 1-based, as in SQLite parameter binding, and must match the column list in
        // createQuery(). Shifting one branch silently writes a value into the neighbouring column.
        if (entity.getAutoSyncLogId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getAutoSyncLogId());
        }
        if (entity.getServerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getServerId());
        }
        if (entity.getFilialId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getFilialId());
        }
        if (entity.getJobRequestTime() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getJobRequestTime());
        }
        if (entity.getJobStartTime() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getJobStartTime());
        }
        // Counts and sizes come from String getters on SyncLog, so they are bound with bindString
        // like the text columns and no number conversion happens here.
        if (entity.getEntriesCount() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getEntriesCount());
        }
        if (entity.getBodySizeByte() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getBodySizeByte());
        }
        if (entity.getResultDataSizeByte() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getResultDataSizeByte());
        }
        if (entity.getStatusCode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getStatusCode());
        }
        if (entity.getNetworkType() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getNetworkType());
        }
        if (entity.getBatteryLevel() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getBatteryLevel());
        }
        if (entity.getErrorMessage() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getErrorMessage());
        }
        if (entity.getTimeZone() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getTimeZone());
        }
        if (entity.getStacktrace() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getStacktrace());
        }
        if (entity.getJobEndTime() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getJobEndTime());
        }
        if (entity.getSyncKind() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getSyncKind());
        }
        // deleteExpired compares this column against strftime('%Y%m%d','now'), so only values
        // written in that same eight-digit year, month, day form expire as expected. A null expiry
        // is bound as NULL, and that query never deletes such a row.
        if (entity.getExpiryTime() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getExpiryTime());
        }
        if (entity.getExtraSyncStatusCode() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getExtraSyncStatusCode());
        }
        if (entity.getExtraSyncErrorMessage() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getExtraSyncErrorMessage());
        }
      }
    };
    // Deletes the rows whose auto_sync_log_id equals the bound value. Binding NULL would match
    // nothing, since = NULL is never true in SQL.
    this.deleteByIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // The leading newline and the indentation are whitespace that SQLite ignores when parsing.
        final String _query = "\n"
                + "        DELETE \n"
                + "          FROM auto_sync_log_tables \n"
                + "         WHERE auto_sync_log_id = ? \n"
                + "    ";
        return _query;
      }
    };
    // Deletes all expired rows in a single statement that has no bound arguments.
    this.deleteExpiredStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // strftime with 'now' gives the current UTC date as eight digits. Only an expiry_time in
        // the same fixed eight-digit form compares in date order. Rows with a NULL expiry_time
        // compare as unknown and are kept.
        final String _query = "\n"
                + "        DELETE \n"
                + "          FROM auto_sync_log_tables\n"
                + "         WHERE expiry_time <= strftime('%Y%m%d','now')\n"
                + "    ";
        return _query;
      }
    };
  }

  /**
   * Returns no converters, because every column maps directly to a String and needs no type
   * conversion.
   */
  public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
  }

  /**
   * Writes one SyncLog. With INSERT OR REPLACE, a row that conflicts on a unique key is replaced
   * instead of making the insert fail.
   */
  @Override
  public void insert(final SyncLog syncLog) {
      // setTransactionSuccessful() is reached only when the adapter call returns without
      // throwing. endTransaction() in the finally clause runs either way, including when insert
      // throws.
      database.assertNotSuspendingTransaction();
      database.beginTransaction();
      try {
          // The adapter acquires its shared statement, calls bind with this entity and executes
          // it, all inside the open transaction.
          insertionAdapter.insert(syncLog);
          database.setTransactionSuccessful();
      } finally {
          database.endTransaction();
      }
  }

  /**
   * Removes every row the expiry query selects. The count that executeUpdateDelete returns is
   * discarded, so callers cannot tell how many rows went.
   */
  @Override
  public void deleteExpired() {
    database.assertNotSuspendingTransaction();
    // This is acquired before beginTransaction, so if acquire itself throws, no transaction has
    // been opened and nothing needs ending.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = deleteExpiredStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // This runs after endTransaction() and even when executeUpdateDelete() throws, so the
      // statement object is always returned to deleteExpiredStatement.
      deleteExpiredStatement.release(_stmt);
    }
  }

  /**
   * Returns the row whose auto_sync_log_id equals the argument, or null when none matches. A null
   * argument is bound as NULL; since = NULL is never true in SQL, that also yields null.
   */
  @Override
  public SyncLog findById(final String autoSyncLogId) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "          FROM auto_sync_log_tables t \n"
            + "         WHERE t.auto_sync_log_id = ? \n"
            + "    ";
    // Acquires a pooled query object sized for one bound argument. It must be released once the
    // cursor is finished with, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (autoSyncLogId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, autoSyncLogId);
    }
    database.assertNotSuspendingTransaction();
    // Runs the read outside any explicit transaction; the cursor holds the result rows until it is
    // closed.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before any row is read. Each lookup throws if
      // the column is missing from the SELECT * result, so a renamed column fails here instead of
      // reading the wrong field.
      final int _cursorIndexOfAutoSyncLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_sync_log_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfFilialId = CursorUtil.getColumnIndexOrThrow(_cursor, "filial_id");
      final int _cursorIndexOfJobRequestTime = CursorUtil.getColumnIndexOrThrow(_cursor, "job_request_time");
      final int _cursorIndexOfJobStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "job_start_time");
      final int _cursorIndexOfEntriesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "entries_count");
      final int _cursorIndexOfBodySizeByte = CursorUtil.getColumnIndexOrThrow(_cursor, "body_size_byte");
      final int _cursorIndexOfResultDataSizeByte = CursorUtil.getColumnIndexOrThrow(_cursor, "result_data_size_byte");
      final int _cursorIndexOfStatusCode = CursorUtil.getColumnIndexOrThrow(_cursor, "status_code");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "network_type");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_level");
      final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "time_zone");
      final int _cursorIndexOfStacktrace = CursorUtil.getColumnIndexOrThrow(_cursor, "stacktrace");
      final int _cursorIndexOfJobEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "job_end_time");
      final int _cursorIndexOfSyncKind = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_kind");
      final int _cursorIndexOfExpiryTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expiry_time");
      final int _cursorIndexOfExtraSyncStatusCode = CursorUtil.getColumnIndexOrThrow(_cursor, "extra_sync_status_code");
      final int _cursorIndexOfExtraSyncErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "extra_sync_error_message");
      final SyncLog _result;
        // Only the first row is read. If several rows share the id, the rest are ignored, and an
        // empty result gives null.
        if (_cursor.moveToFirst()) {
          final String _tmpAutoSyncLogId;
          // Each column gets an explicit null check, so an SQL NULL reaches SyncLog as a Java
          // null.
          if (_cursor.isNull(_cursorIndexOfAutoSyncLogId)) {
            _tmpAutoSyncLogId = null;
          } else {
            _tmpAutoSyncLogId = _cursor.getString(_cursorIndexOfAutoSyncLogId);
          }
          final String _tmpServerId;
          if (_cursor.isNull(_cursorIndexOfServerId)) {
            _tmpServerId = null;
          } else {
            _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
          }
          final String _tmpFilialId;
          if (_cursor.isNull(_cursorIndexOfFilialId)) {
            _tmpFilialId = null;
          } else {
            _tmpFilialId = _cursor.getString(_cursorIndexOfFilialId);
          }
          final String _tmpJobRequestTime;
          if (_cursor.isNull(_cursorIndexOfJobRequestTime)) {
            _tmpJobRequestTime = null;
          } else {
            _tmpJobRequestTime = _cursor.getString(_cursorIndexOfJobRequestTime);
          }
          final String _tmpJobStartTime;
          if (_cursor.isNull(_cursorIndexOfJobStartTime)) {
            _tmpJobStartTime = null;
          } else {
            _tmpJobStartTime = _cursor.getString(_cursorIndexOfJobStartTime);
          }
          final String _tmpEntriesCount;
          if (_cursor.isNull(_cursorIndexOfEntriesCount)) {
            _tmpEntriesCount = null;
          } else {
            _tmpEntriesCount = _cursor.getString(_cursorIndexOfEntriesCount);
          }
          final String _tmpBodySizeByte;
          if (_cursor.isNull(_cursorIndexOfBodySizeByte)) {
            _tmpBodySizeByte = null;
          } else {
            _tmpBodySizeByte = _cursor.getString(_cursorIndexOfBodySizeByte);
          }
          final String _tmpResultDataSizeByte;
          if (_cursor.isNull(_cursorIndexOfResultDataSizeByte)) {
            _tmpResultDataSizeByte = null;
          } else {
            _tmpResultDataSizeByte = _cursor.getString(_cursorIndexOfResultDataSizeByte);
          }
          final String _tmpStatusCode;
          if (_cursor.isNull(_cursorIndexOfStatusCode)) {
            _tmpStatusCode = null;
          } else {
            _tmpStatusCode = _cursor.getString(_cursorIndexOfStatusCode);
          }
          final String _tmpNetworkType;
          if (_cursor.isNull(_cursorIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _cursor.getString(_cursorIndexOfNetworkType);
          }
          final String _tmpBatteryLevel;
          if (_cursor.isNull(_cursorIndexOfBatteryLevel)) {
            _tmpBatteryLevel = null;
          } else {
            _tmpBatteryLevel = _cursor.getString(_cursorIndexOfBatteryLevel);
          }
          final String _tmpErrorMessage;
          if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
          }
          final String _tmpTimeZone;
          if (_cursor.isNull(_cursorIndexOfTimeZone)) {
            _tmpTimeZone = null;
          } else {
            _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
          }
          final String _tmpStacktrace;
          if (_cursor.isNull(_cursorIndexOfStacktrace)) {
            _tmpStacktrace = null;
          } else {
            _tmpStacktrace = _cursor.getString(_cursorIndexOfStacktrace);
          }
          final String _tmpJobEndTime;
          if (_cursor.isNull(_cursorIndexOfJobEndTime)) {
            _tmpJobEndTime = null;
          } else {
            _tmpJobEndTime = _cursor.getString(_cursorIndexOfJobEndTime);
          }
          final String _tmpSyncKind;
          if (_cursor.isNull(_cursorIndexOfSyncKind)) {
            _tmpSyncKind = null;
          } else {
            _tmpSyncKind = _cursor.getString(_cursorIndexOfSyncKind);
          }
          final String _tmpExpiryTime;
          if (_cursor.isNull(_cursorIndexOfExpiryTime)) {
            _tmpExpiryTime = null;
          } else {
            _tmpExpiryTime = _cursor.getString(_cursorIndexOfExpiryTime);
          }
          final String _tmpExtraSyncStatusCode;
          if (_cursor.isNull(_cursorIndexOfExtraSyncStatusCode)) {
            _tmpExtraSyncStatusCode = null;
          } else {
            _tmpExtraSyncStatusCode = _cursor.getString(_cursorIndexOfExtraSyncStatusCode);
          }
          final String _tmpExtraSyncErrorMessage;
          if (_cursor.isNull(_cursorIndexOfExtraSyncErrorMessage)) {
            _tmpExtraSyncErrorMessage = null;
          } else {
            _tmpExtraSyncErrorMessage = _cursor.getString(_cursorIndexOfExtraSyncErrorMessage);
          }
          // The argument order is fixed by SyncLog's constructor and follows the insert column
          // order. All nineteen are Strings, so a swapped pair would still compile and silently
          // exchange two fields.
          _result = new SyncLog(_tmpAutoSyncLogId,_tmpServerId,_tmpFilialId,_tmpJobRequestTime,_tmpJobStartTime,_tmpEntriesCount,_tmpBodySizeByte,_tmpResultDataSizeByte,_tmpStatusCode,_tmpNetworkType,_tmpBatteryLevel,_tmpErrorMessage,_tmpTimeZone,_tmpStacktrace,_tmpJobEndTime,_tmpSyncKind,_tmpExpiryTime,_tmpExtraSyncStatusCode,_tmpExtraSyncErrorMessage);
        } else {
          _result = null;
        }
      return _result;
    } finally {
      // Runs on every exit, including when mapping throws. After release, the query object is back
      // in Room's pool and must not be touched again.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every row that matches both server_id and filial_id, in whatever order SQLite yields
   * them, since the query has no ORDER BY.
   */
  @Override
  public List<SyncLog> findByServerAndFilial(final String serverId, final String filialId) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "          FROM auto_sync_log_tables t\n"
            + "         WHERE t.server_id = ?\n"
            + "           AND t.filial_id = ?\n"
            + "        \n"
            + "    ";
    // There are two placeholders: index 1 is server_id and index 2 is filial_id, matching
    // _argIndex below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null for either argument binds NULL, which matches no row, so the result is then an empty
    // list.
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (filialId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filialId);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfAutoSyncLogId = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_sync_log_id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfFilialId = CursorUtil.getColumnIndexOrThrow(_cursor, "filial_id");
      final int _cursorIndexOfJobRequestTime = CursorUtil.getColumnIndexOrThrow(_cursor, "job_request_time");
      final int _cursorIndexOfJobStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "job_start_time");
      final int _cursorIndexOfEntriesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "entries_count");
      final int _cursorIndexOfBodySizeByte = CursorUtil.getColumnIndexOrThrow(_cursor, "body_size_byte");
      final int _cursorIndexOfResultDataSizeByte = CursorUtil.getColumnIndexOrThrow(_cursor, "result_data_size_byte");
      final int _cursorIndexOfStatusCode = CursorUtil.getColumnIndexOrThrow(_cursor, "status_code");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "network_type");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_level");
      final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "time_zone");
      final int _cursorIndexOfStacktrace = CursorUtil.getColumnIndexOrThrow(_cursor, "stacktrace");
      final int _cursorIndexOfJobEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "job_end_time");
      final int _cursorIndexOfSyncKind = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_kind");
      final int _cursorIndexOfExpiryTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expiry_time");
      final int _cursorIndexOfExtraSyncStatusCode = CursorUtil.getColumnIndexOrThrow(_cursor, "extra_sync_status_code");
      final int _cursorIndexOfExtraSyncErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "extra_sync_error_message");
      // Pre-sized to the cursor's row count, so adding items never grows the backing array.
      final List<SyncLog> _result = new ArrayList<SyncLog>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once, and an empty
      // result skips the loop entirely.
      while (_cursor.moveToNext()) {
        final SyncLog _item;
        final String _tmpAutoSyncLogId;
        if (_cursor.isNull(_cursorIndexOfAutoSyncLogId)) {
          _tmpAutoSyncLogId = null;
        } else {
          _tmpAutoSyncLogId = _cursor.getString(_cursorIndexOfAutoSyncLogId);
        }
        final String _tmpServerId;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        final String _tmpFilialId;
        if (_cursor.isNull(_cursorIndexOfFilialId)) {
          _tmpFilialId = null;
        } else {
          _tmpFilialId = _cursor.getString(_cursorIndexOfFilialId);
        }
        final String _tmpJobRequestTime;
        if (_cursor.isNull(_cursorIndexOfJobRequestTime)) {
          _tmpJobRequestTime = null;
        } else {
          _tmpJobRequestTime = _cursor.getString(_cursorIndexOfJobRequestTime);
        }
        final String _tmpJobStartTime;
        if (_cursor.isNull(_cursorIndexOfJobStartTime)) {
          _tmpJobStartTime = null;
        } else {
          _tmpJobStartTime = _cursor.getString(_cursorIndexOfJobStartTime);
        }
        final String _tmpEntriesCount;
        if (_cursor.isNull(_cursorIndexOfEntriesCount)) {
          _tmpEntriesCount = null;
        } else {
          _tmpEntriesCount = _cursor.getString(_cursorIndexOfEntriesCount);
        }
        final String _tmpBodySizeByte;
        if (_cursor.isNull(_cursorIndexOfBodySizeByte)) {
          _tmpBodySizeByte = null;
        } else {
          _tmpBodySizeByte = _cursor.getString(_cursorIndexOfBodySizeByte);
        }
        final String _tmpResultDataSizeByte;
        if (_cursor.isNull(_cursorIndexOfResultDataSizeByte)) {
          _tmpResultDataSizeByte = null;
        } else {
          _tmpResultDataSizeByte = _cursor.getString(_cursorIndexOfResultDataSizeByte);
        }
        final String _tmpStatusCode;
        if (_cursor.isNull(_cursorIndexOfStatusCode)) {
          _tmpStatusCode = null;
        } else {
          _tmpStatusCode = _cursor.getString(_cursorIndexOfStatusCode);
        }
        final String _tmpNetworkType;
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _tmpNetworkType = null;
        } else {
          _tmpNetworkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        final String _tmpBatteryLevel;
        if (_cursor.isNull(_cursorIndexOfBatteryLevel)) {
          _tmpBatteryLevel = null;
        } else {
          _tmpBatteryLevel = _cursor.getString(_cursorIndexOfBatteryLevel);
        }
        final String _tmpErrorMessage;
        if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
          _tmpErrorMessage = null;
        } else {
          _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
        }
        final String _tmpTimeZone;
        if (_cursor.isNull(_cursorIndexOfTimeZone)) {
          _tmpTimeZone = null;
        } else {
          _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
        }
        final String _tmpStacktrace;
        if (_cursor.isNull(_cursorIndexOfStacktrace)) {
          _tmpStacktrace = null;
        } else {
          _tmpStacktrace = _cursor.getString(_cursorIndexOfStacktrace);
        }
        final String _tmpJobEndTime;
        if (_cursor.isNull(_cursorIndexOfJobEndTime)) {
          _tmpJobEndTime = null;
        } else {
          _tmpJobEndTime = _cursor.getString(_cursorIndexOfJobEndTime);
        }
        final String _tmpSyncKind;
        if (_cursor.isNull(_cursorIndexOfSyncKind)) {
          _tmpSyncKind = null;
        } else {
          _tmpSyncKind = _cursor.getString(_cursorIndexOfSyncKind);
        }
        final String _tmpExpiryTime;
        if (_cursor.isNull(_cursorIndexOfExpiryTime)) {
          _tmpExpiryTime = null;
        } else {
          _tmpExpiryTime = _cursor.getString(_cursorIndexOfExpiryTime);
        }
        final String _tmpExtraSyncStatusCode;
        if (_cursor.isNull(_cursorIndexOfExtraSyncStatusCode)) {
          _tmpExtraSyncStatusCode = null;
        } else {
          _tmpExtraSyncStatusCode = _cursor.getString(_cursorIndexOfExtraSyncStatusCode);
        }
        final String _tmpExtraSyncErrorMessage;
        if (_cursor.isNull(_cursorIndexOfExtraSyncErrorMessage)) {
          _tmpExtraSyncErrorMessage = null;
        } else {
          _tmpExtraSyncErrorMessage = _cursor.getString(_cursorIndexOfExtraSyncErrorMessage);
        }
        // Uses the same field mapping and order as findById, so any change to SyncLog's
        // constructor must be made in both places.
        _item = new SyncLog(_tmpAutoSyncLogId,_tmpServerId,_tmpFilialId,_tmpJobRequestTime,_tmpJobStartTime,_tmpEntriesCount,_tmpBodySizeByte,_tmpResultDataSizeByte,_tmpStatusCode,_tmpNetworkType,_tmpBatteryLevel,_tmpErrorMessage,_tmpTimeZone,_tmpStacktrace,_tmpJobEndTime,_tmpSyncKind,_tmpExpiryTime,_tmpExtraSyncStatusCode,_tmpExtraSyncErrorMessage);
        _result.add(_item);
      }
      // Never null: when nothing matches, the result is an empty list.
      return _result;
    } finally {
      // Closed and released on every exit, as in findById.
      _cursor.close();
      _statement.release();
    }
  }
}
