package app.sync2;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import f1.f_2;
import f1.k_2;
import f1.l_2;

import h1.b_2;
import h1.c_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes rows of auto_sync_log_tables as SyncLog objects. All SQL here binds its
 * parameters by position, so each SQL string and the code that binds or reads its columns must be
 * changed together.
 */
public final class AutoSyncLogDao extends AutoSyncLogDaoBase {
  private final RoomDatabase database;

  private final f_2<SyncLog> insertionAdapter;

  private final l_2 deleteByIdStatement;

  private final l_2 deleteExpiredStatement;

  public AutoSyncLogDao(final RoomDatabase database) {
    this.database = database;
    // INSERT OR REPLACE means a SyncLog that clashes with an existing row on a primary or unique
    // key overwrites that row instead of failing. In SQLite the old row is deleted and the new one
    // inserted, so every column is taken from the new entity.
    this.insertionAdapter = new f_2<SyncLog>(database) {
      @Override
      public String d() {
        // The order of this column list sets the placeholder order: placeholder 1 is
        // auto_sync_log_id and placeholder 19 is extra_sync_error_message. Adding a column needs a
        // name here, one more "?", and one more branch in g at the next index.
        return "INSERT OR REPLACE INTO `auto_sync_log_tables` (`auto_sync_log_id`,`server_id`,`filial_id`,`job_request_time`,`job_start_time`,`entries_count`,`body_size_byte`,`result_data_size_byte`,`status_code`,`network_type`,`battery_level`,`error_message`,`time_zone`,`stacktrace`,`job_end_time`,`sync_kind`,`expiry_time`,`extra_sync_status_code`,`extra_sync_error_message`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds every column in insert order; null values are bound as SQL NULL.
      @Override
      public void g(final j1.k_2 statement, final SyncLog entity) {
        // Indexes are 1-based, as in SQLite parameter binding, and must match the column list in
        // d(). Shifting one branch silently writes a value into the neighbouring column.
        if (entity.getAutoSyncLogId() == null) {
          statement.z0(1);
        } else {
          statement.A(1, entity.getAutoSyncLogId());
        }
        if (entity.getServerId() == null) {
          statement.z0(2);
        } else {
          statement.A(2, entity.getServerId());
        }
        if (entity.getFilialId() == null) {
          statement.z0(3);
        } else {
          statement.A(3, entity.getFilialId());
        }
        if (entity.getJobRequestTime() == null) {
          statement.z0(4);
        } else {
          statement.A(4, entity.getJobRequestTime());
        }
        if (entity.getJobStartTime() == null) {
          statement.z0(5);
        } else {
          statement.A(5, entity.getJobStartTime());
        }
        if (entity.getEntriesCount() == null) {
          statement.z0(6);
        } else {
          statement.A(6, entity.getEntriesCount());
        }
        if (entity.getBodySizeByte() == null) {
          statement.z0(7);
        } else {
          statement.A(7, entity.getBodySizeByte());
        }
        if (entity.getResultDataSizeByte() == null) {
          statement.z0(8);
        } else {
          statement.A(8, entity.getResultDataSizeByte());
        }
        if (entity.getStatusCode() == null) {
          statement.z0(9);
        } else {
          statement.A(9, entity.getStatusCode());
        }
        if (entity.getNetworkType() == null) {
          statement.z0(10);
        } else {
          statement.A(10, entity.getNetworkType());
        }
        if (entity.getBatteryLevel() == null) {
          statement.z0(11);
        } else {
          statement.A(11, entity.getBatteryLevel());
        }
        if (entity.getErrorMessage() == null) {
          statement.z0(12);
        } else {
          statement.A(12, entity.getErrorMessage());
        }
        if (entity.getTimeZone() == null) {
          statement.z0(13);
        } else {
          statement.A(13, entity.getTimeZone());
        }
        if (entity.getStacktrace() == null) {
          statement.z0(14);
        } else {
          statement.A(14, entity.getStacktrace());
        }
        if (entity.getJobEndTime() == null) {
          statement.z0(15);
        } else {
          statement.A(15, entity.getJobEndTime());
        }
        if (entity.getSyncKind() == null) {
          statement.z0(16);
        } else {
          statement.A(16, entity.getSyncKind());
        }
        if (entity.getExpiryTime() == null) {
          statement.z0(17);
        } else {
          statement.A(17, entity.getExpiryTime());
        }
        if (entity.getExtraSyncStatusCode() == null) {
          statement.z0(18);
        } else {
          statement.A(18, entity.getExtraSyncStatusCode());
        }
        if (entity.getExtraSyncErrorMessage() == null) {
          statement.z0(19);
        } else {
          statement.A(19, entity.getExtraSyncErrorMessage());
        }
      }
    };
    // A null id is bound as NULL, and "= NULL" is never true in SQL, so deleting by a null id
    // removes no rows.
    this.deleteByIdStatement = new l_2(database) {
      @Override
      public String d() {
        final String _query = "\n"
                + "        DELETE \n"
                + "          FROM auto_sync_log_tables \n"
                + "         WHERE auto_sync_log_id = ? \n"
                + "    ";
        return _query;
      }
    };
    this.deleteExpiredStatement = new l_2(database) {
      @Override
      public String d() {
        // strftime('%Y%m%d','now') gives the current UTC date as an eight-character text such as
        // YYYYMMDD. Near midnight this can differ from the device's local date. The <= test orders
        // dates correctly only if expiry_time is stored in the same YYYYMMDD form. A longer value
        // such as YYYYMMDDhhmm for today sorts after today's eight characters, so that row is kept
        // until the next day. A NULL expiry_time makes the comparison NULL, so those rows are
        // never deleted here.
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
   * Every column is mapped as text, with no custom types, so this list is always empty.
   */
  public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
  }

  @Override
  public void insert(final SyncLog syncLog) {
      // C() is reached only when the adapter call returns without throwing. i() in the finally
      // clause runs either way, including when h throws.
      database.d();
      database.e();
      try {
          insertionAdapter.h(syncLog);
          database.C();
      } finally {
          database.i();
      }
  }

  /**
   * Removes every row whose expiry_time is on or before today's UTC date, as described on the
   * statement above.
   */
  @Override
  public void deleteExpired() {
    database.d();
    // The statement is obtained before the try block, so the finally clause only hands back a
    // statement that was actually acquired.
    final j1.k_2 _stmt = deleteExpiredStatement.a();
    database.e();
    try {
      _stmt.G();
      database.C();
    } finally {
      database.i();
      // This runs after i() and even when G() throws, so the statement object is always returned
      // to deleteExpiredStatement.
      deleteExpiredStatement.f(_stmt);
    }
  }

  /**
   * Returns null when no row has this id. If several rows match, only the first one the cursor
   * returns is mapped and the rest are ignored.
   */
  @Override
  public SyncLog findById(final String autoSyncLogId) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "          FROM auto_sync_log_tables t \n"
            + "         WHERE t.auto_sync_log_id = ? \n"
            + "    ";
    final k_2 _statement = k_2.c(_sql, 1);
    int _argIndex = 1;
    // A null id is bound as NULL. Because "= NULL" never matches, findById(null) always returns
    // null.
    if (autoSyncLogId == null) {
      _statement.z0(_argIndex);
    } else {
      _statement.A(_argIndex, autoSyncLogId);
    }
    database.d();
    final Cursor _cursor = c_2.b(database, _statement, false, null);
    try {
      final int _cursorIndexOfAutoSyncLogId = b_2.e(_cursor, "auto_sync_log_id");
      final int _cursorIndexOfServerId = b_2.e(_cursor, "server_id");
      final int _cursorIndexOfFilialId = b_2.e(_cursor, "filial_id");
      final int _cursorIndexOfJobRequestTime = b_2.e(_cursor, "job_request_time");
      final int _cursorIndexOfJobStartTime = b_2.e(_cursor, "job_start_time");
      final int _cursorIndexOfEntriesCount = b_2.e(_cursor, "entries_count");
      final int _cursorIndexOfBodySizeByte = b_2.e(_cursor, "body_size_byte");
      final int _cursorIndexOfResultDataSizeByte = b_2.e(_cursor, "result_data_size_byte");
      final int _cursorIndexOfStatusCode = b_2.e(_cursor, "status_code");
      final int _cursorIndexOfNetworkType = b_2.e(_cursor, "network_type");
      final int _cursorIndexOfBatteryLevel = b_2.e(_cursor, "battery_level");
      final int _cursorIndexOfErrorMessage = b_2.e(_cursor, "error_message");
      final int _cursorIndexOfTimeZone = b_2.e(_cursor, "time_zone");
      final int _cursorIndexOfStacktrace = b_2.e(_cursor, "stacktrace");
      final int _cursorIndexOfJobEndTime = b_2.e(_cursor, "job_end_time");
      final int _cursorIndexOfSyncKind = b_2.e(_cursor, "sync_kind");
      final int _cursorIndexOfExpiryTime = b_2.e(_cursor, "expiry_time");
      final int _cursorIndexOfExtraSyncStatusCode = b_2.e(_cursor, "extra_sync_status_code");
      final int _cursorIndexOfExtraSyncErrorMessage = b_2.e(_cursor, "extra_sync_error_message");
      final SyncLog _result;
        // moveToFirst is false on an empty result, which leads to the null result below.
        if (_cursor.moveToFirst()) {
          final String _tmpAutoSyncLogId;
          // A SQL NULL stays null in the SyncLog and is never turned into an empty string. Every
          // column is read with getString, so numeric-looking fields such as entries_count or
          // battery_level come back as text.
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
          // The argument order must match the SyncLog constructor's parameters. All of them are
          // Strings, so swapping two arguments still compiles but stores values in the wrong
          // fields.
          _result = new SyncLog(_tmpAutoSyncLogId,_tmpServerId,_tmpFilialId,_tmpJobRequestTime,_tmpJobStartTime,_tmpEntriesCount,_tmpBodySizeByte,_tmpResultDataSizeByte,_tmpStatusCode,_tmpNetworkType,_tmpBatteryLevel,_tmpErrorMessage,_tmpTimeZone,_tmpStacktrace,_tmpJobEndTime,_tmpSyncKind,_tmpExpiryTime,_tmpExtraSyncStatusCode,_tmpExtraSyncErrorMessage);
        } else {
          _result = null;
        }
      return _result;
    } finally {
      // Closing in finally covers both return paths and any exception thrown while mapping a row.
      _cursor.close();
      _statement.g();
    }
  }

  /**
   * Both server_id and filial_id must match. If either argument is null it is bound as NULL,
   * nothing matches, and an empty list is returned.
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
    final k_2 _statement = k_2.c(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.z0(_argIndex);
    } else {
      _statement.A(_argIndex, serverId);
    }
    _argIndex = 2;
    if (filialId == null) {
      _statement.z0(_argIndex);
    } else {
      _statement.A(_argIndex, filialId);
    }
    database.d();
    final Cursor _cursor = c_2.b(database, _statement, false, null);
    try {
      final int _cursorIndexOfAutoSyncLogId = b_2.e(_cursor, "auto_sync_log_id");
      final int _cursorIndexOfServerId = b_2.e(_cursor, "server_id");
      final int _cursorIndexOfFilialId = b_2.e(_cursor, "filial_id");
      final int _cursorIndexOfJobRequestTime = b_2.e(_cursor, "job_request_time");
      final int _cursorIndexOfJobStartTime = b_2.e(_cursor, "job_start_time");
      final int _cursorIndexOfEntriesCount = b_2.e(_cursor, "entries_count");
      final int _cursorIndexOfBodySizeByte = b_2.e(_cursor, "body_size_byte");
      final int _cursorIndexOfResultDataSizeByte = b_2.e(_cursor, "result_data_size_byte");
      final int _cursorIndexOfStatusCode = b_2.e(_cursor, "status_code");
      final int _cursorIndexOfNetworkType = b_2.e(_cursor, "network_type");
      final int _cursorIndexOfBatteryLevel = b_2.e(_cursor, "battery_level");
      final int _cursorIndexOfErrorMessage = b_2.e(_cursor, "error_message");
      final int _cursorIndexOfTimeZone = b_2.e(_cursor, "time_zone");
      final int _cursorIndexOfStacktrace = b_2.e(_cursor, "stacktrace");
      final int _cursorIndexOfJobEndTime = b_2.e(_cursor, "job_end_time");
      final int _cursorIndexOfSyncKind = b_2.e(_cursor, "sync_kind");
      final int _cursorIndexOfExpiryTime = b_2.e(_cursor, "expiry_time");
      final int _cursorIndexOfExtraSyncStatusCode = b_2.e(_cursor, "extra_sync_status_code");
      final int _cursorIndexOfExtraSyncErrorMessage = b_2.e(_cursor, "extra_sync_error_message");
      // The list is sized from the row count up front and is never null; it is empty when nothing
      // matches.
      final List<SyncLog> _result = new ArrayList<SyncLog>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row exactly once, in
      // the order the query returns them.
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
        // Same argument order as in findById; both places must be kept in step with the SyncLog
        // constructor.
        _item = new SyncLog(_tmpAutoSyncLogId,_tmpServerId,_tmpFilialId,_tmpJobRequestTime,_tmpJobStartTime,_tmpEntriesCount,_tmpBodySizeByte,_tmpResultDataSizeByte,_tmpStatusCode,_tmpNetworkType,_tmpBatteryLevel,_tmpErrorMessage,_tmpTimeZone,_tmpStacktrace,_tmpJobEndTime,_tmpSyncKind,_tmpExpiryTime,_tmpExtraSyncStatusCode,_tmpExtraSyncErrorMessage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.g();
    }
  }
}
