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
 * Reads and writes tb_ref_tables rows, each holding server_id, code and value as text.
 */
public final class RefTableDaoImpl extends RefTableDaoBase {
  private final RoomDatabase database;

  private final f_2<RefTable> insertionAdapter;

  private final l_2 deleteByServerIdAndCodeStatement;

  private final l_2 deleteByServerIdStatement;

  public RefTableDaoImpl(final RoomDatabase database) {
    this.database = database;
    // With INSERT OR REPLACE, a row that clashes on a primary or unique key replaces the existing
    // row instead of raising a constraint error.
    this.insertionAdapter = new f_2<RefTable>(database) {
      @Override
      public String d() {
        return "INSERT OR REPLACE INTO `tb_ref_tables` (`server_id`,`code`,`value`) VALUES (?,?,?)";
      }

      // Binds every column in insert order; null values are bound as SQL NULL.
      @Override
      public void g(final j1.k_2 statement, final RefTable entity) {
        if (entity.getServerId() == null) {
          statement.z0(1);
        } else {
          statement.A(1, entity.getServerId());
        }
        if (entity.getCode() == null) {
          statement.z0(2);
        } else {
          statement.A(2, entity.getCode());
        }
        if (entity.getValue() == null) {
          statement.z0(3);
        } else {
          statement.A(3, entity.getValue());
        }
      }
    };
    // A null serverId or code is bound as NULL and matches no row, so the statement then deletes
    // nothing.
    this.deleteByServerIdAndCodeStatement = new l_2(database) {
      @Override
      public String d() {
        final String _query = "\n"
                + "        DELETE \n"
                + "          FROM tb_ref_tables \n"
                + "         WHERE server_id = ? \n"
                + "           AND code = ?\n"
                + "    ";
        return _query;
      }
    };
    // Deletes every code stored for one server_id. A null server_id matches no row.
    this.deleteByServerIdStatement = new l_2(database) {
      @Override
      public String d() {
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
   * All three columns are plain text, so no converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
  }

  @Override
  public void insert(final RefTable refTable) {
      // C() is reached only if h returns normally; i() runs in every case.
      database.d();
      database.e();
      try {
          insertionAdapter.h(refTable);
          database.C();
      } finally {
          database.i();
      }
  }

  @Override
  public RefTable findByServerIdAndCode(final String serverId, final String code) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "          FROM tb_ref_tables t \n"
            + "         WHERE t.server_id = ? \n"
            + "           AND t.code = ?\n"
            + "    ";
    final k_2 _statement = k_2.c(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.z0(_argIndex);
    } else {
      _statement.A(_argIndex, serverId);
    }
    _argIndex = 2;
    if (code == null) {
      _statement.z0(_argIndex);
    } else {
      _statement.A(_argIndex, code);
    }
    database.d();
    final Cursor _cursor = c_2.b(database, _statement, false, null);
    try {
      final int _cursorIndexOfServerId = b_2.e(_cursor, "server_id");
      final int _cursorIndexOfCode = b_2.e(_cursor, "code");
      final int _cursorIndexOfValue = b_2.e(_cursor, "value");
      final RefTable _result;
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
          _result = new RefTable(_tmpServerId,_tmpCode,_tmpValue);
        } else {
          _result = null;
        }
      return _result;
    } finally {
      _cursor.close();
      _statement.g();
    }
  }

  @Override
  public List<RefTable> findByCode(final String code) {
    final String _sql = "\n"
            + "        SELECT * \n"
            + "          FROM tb_ref_tables t \n"
            + "         WHERE t.code = ?\n"
            + "    ";
    final k_2 _statement = k_2.c(_sql, 1);
    int _argIndex = 1;
    if (code == null) {
      _statement.z0(_argIndex);
    } else {
      _statement.A(_argIndex, code);
    }
    database.d();
    final Cursor _cursor = c_2.b(database, _statement, false, null);
    try {
      final int _cursorIndexOfServerId = b_2.e(_cursor, "server_id");
      final int _cursorIndexOfCode = b_2.e(_cursor, "code");
      final int _cursorIndexOfValue = b_2.e(_cursor, "value");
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
        // The argument order (server_id, code, value) must match the RefTable constructor; all
        // three are Strings, so a swap would not fail to compile.
        _item = new RefTable(_tmpServerId,_tmpCode,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.g();
    }
  }
}
