/*
 * Backs PrefDao with Room. insert writes one row in its own transaction, and find maps the first
 * row matching the server id and code back to a PrefEntry, or returns null. save calls insert
 * before notifying listeners, so listeners run only after the transaction has ended, and not at
 * all if insert throws.
 */
package ref;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import pref.PrefDao;
import pref.PrefEntry;

/**
 * Reads and writes tb_ref_tables rows of the plugin database as PrefEntry.
 */
public final class RefDaoImpl extends PrefDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<PrefEntry> insertionAdapter;

  public RefDaoImpl(final RoomDatabase database) {
    this.database = database;
    // Room's adapter prepares the statement from createQuery and fills it through bind; OR REPLACE
    // makes a row that clashes on a unique key overwrite the old one.
    this.insertionAdapter = new EntityInsertionAdapter<PrefEntry>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO tb_ref_tables (server_id,code,value) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final PrefEntry entity) {
        statement.bindString(1, entity.getServerId());
        statement.bindString(2, entity.getKey());
        statement.bindString(3, entity.getValue());
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final PrefEntry entry) {
    // Throws if called inside a suspending Room transaction, where this blocking call isn't
    // allowed.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertionAdapter.insert(entry);
      // Unless the transaction is marked successful, endTransaction rolls it back, so an exception
      // from insert leaves the table unchanged.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public PrefEntry find(final String serverId, final String code) {
    final String _sql = "SELECT * FROM tb_ref_tables t WHERE t.server_id = ? AND t.code = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, serverId);
    _statement.bindString(2, code);
    database.assertNotSuspendingTransaction();
    // The false and null mean the cursor isn't copied and the query can't be cancelled.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final PrefEntry _result;
      if (_cursor.moveToFirst()) {
        _result = new PrefEntry(
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "server_id")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "code")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "value")));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
