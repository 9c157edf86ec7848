/*
 * Stores and looks up server_id, code and value rows in tb_ref_tables through Room. The
 * constructor builds one insertion adapter and two reusable delete statements over the shared
 * RoomDatabase. insert writes one RefTable in a transaction, findByServerIdAndCode returns the
 * first row matching both keys or null, and findByCode returns every row with a given code. All
 * three columns are bound and read as Strings.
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
 * Extends RefTableDaoBase; every field is final and set in the constructor.
 */
public final class RefTableDaoImpl extends RefTableDaoBase {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<RefTable> insertionAdapter;

  /**
   * Deletes rows that match both keys: placeholder 1 is server_id and placeholder 2 is code.
   */
  private final SharedSQLiteStatement deleteByServerIdAndCodeStatement;

  /**
   * Deletes every row for one server_id, whatever its code.
   */
  private final SharedSQLiteStatement deleteByServerIdStatement;

  public RefTableDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<RefTable>(database) {
      @Override
      public String createQuery() {
        // The placeholder order server_id, code, value must match indexes 1 to 3 in bind below. A
        // row that conflicts on a unique key is replaced.
        return "INSERT OR REPLACE INTO `tb_ref_tables` (`server_id`,`code`,`value`) VALUES (?,?,?)";
      }

      // Binds every column in insert order; null values are bound as SQL NULL.
      @Override
      public void bind(final androidx.sqlite.db.SupportSQLiteStatement statement, final RefTable entity) {
        if (entity.getServerId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getServerId());
        }
        if (entity.getCode() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getCode());
        }
        if (entity.getValue() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getValue());
        }
      }
    };
    this.deleteByServerIdAndCodeStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        DELETE \n"
                + "          FROM tb_ref_tables \n"
                + "         WHERE server_id = ? \n"
                + "           AND code = ?\n"
                + "    ";
        return _query;
      }
    };
    this.deleteByServerIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "\n"
                + "        DELETE \n"
                + "          FROM tb_ref_tables\n"
                + "         WHERE server_id = ?\n"
                + "    ";
        return _query;
      }
    };
  }

  /**
   * No converters are needed, because all three columns are Strings.
   */
  public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
  }

  @Override
  public void insert(final RefTable refTable) {
      // setTransactionSuccessful() is reached only if insert returns normally; endTransaction()
      // runs in every case.
      database.assertNotSuspendingTransaction();
      database.beginTransaction();
      try {
          // The adapter acquires, binds, executes and releases its statement inside this
          // transaction.
          insertionAdapter.insert(refTable);
          database.setTransactionSuccessful();
      } finally {
          database.endTransaction();
      }
  }

  /**
   * A null for either argument binds NULL, which no row equals, so the result is then null.
   */
  @Override
  public RefTable findByServerIdAndCode(final String serverId, final String code) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "          FROM tb_ref_tables t \n"
            + "         WHERE t.server_id = ? \n"
            + "           AND t.code = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (code == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, code);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final RefTable _result;
        // Only the first matching row is mapped, and an empty result returns null.
        if (_cursor.moveToFirst()) {
          final String _tmpServerId;
          if (_cursor.isNull(_cursorIndexOfServerId)) {
            _tmpServerId = null;
          } else {
            _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
          }
          final String _tmpCode;
          if (_cursor.isNull(_cursorIndexOfCode)) {
            _tmpCode = null;
          } else {
            _tmpCode = _cursor.getString(_cursorIndexOfCode);
          }
          final String _tmpValue;
          if (_cursor.isNull(_cursorIndexOfValue)) {
            _tmpValue = null;
          } else {
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
          }
          // The constructor arguments are all Strings in column order, so swapping two would
          // compile and silently exchange fields.
          _result = new RefTable(_tmpServerId,_tmpCode,_tmpValue);
        } else {
          _result = null;
        }
      return _result;
    } finally {
      // Runs on every exit, so the cursor is closed and the query object goes back to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns all rows with the given code across servers, in no fixed order. A null code gives an
   * empty list.
   */
  @Override
  public List<RefTable> findByCode(final String code) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "          FROM tb_ref_tables t \n"
            + "         WHERE t.code = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (code == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, code);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      // Sized to the row count; the loop below adds one RefTable per row.
      final List<RefTable> _result = new ArrayList<RefTable>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RefTable _item;
        final String _tmpServerId;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        _item = new RefTable(_tmpServerId,_tmpCode,_tmpValue);
        _result.add(_item);
      }
      // Never null: when nothing matches, the result is an empty list.
      return _result;
    } finally {
      // Closed and released on every exit, even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
