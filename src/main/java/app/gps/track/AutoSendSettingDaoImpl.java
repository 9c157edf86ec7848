/*
 * Keeps upload server rows in auto_send_setting, using TrackDaoImpl's static helpers for binding,
 * transactions and statement reuse. The constructor builds the insert adapter and the delete
 * statement once, and every call reuses them. getAll opens a fresh pooled query each time and maps
 * each row by column name.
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

import entity.AutoSendServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes auto_send_setting rows, one per serverId.
 */
public final class AutoSendSettingDaoImpl implements AutoSendSettingDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<AutoSendServer> insertionAdapter;

  private final SharedSQLiteStatement deleteStatement;

  public AutoSendSettingDaoImpl(final RoomDatabase database) {
    this.database = database;
    // INSERT OR REPLACE makes a second insert with a clashing key overwrite the stored row instead
    // of failing.
    this.insertionAdapter = new EntityInsertionAdapter<AutoSendServer>(database) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `auto_send_setting` (`serverId`,`url`,`token`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final AutoSendServer entity) {
        // Values bind by position, so id, url and token must keep the same order as serverId, url
        // and token in the column list.
        TrackDaoImpl.bindAll(statement, entity.getId(), entity.getUrl(), entity.getToken());
      }
    };
    this.deleteStatement = TrackDaoImpl.statement(database, "DELETE FROM auto_send_setting WHERE serverId = ?");
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final AutoSendServer server) {
    TrackDaoImpl.insert(database, insertionAdapter, server);
  }

  @Override
  public List<AutoSendServer> getAll() {
    final RoomSQLiteQuery _statement = TrackDaoImpl.acquire("SELECT * FROM auto_send_setting");
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final List<AutoSendServer> _result = new ArrayList<AutoSendServer>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new AutoSendServer(_cursor.getString(_cursorIndexOfId), _cursor.getString(_cursorIndexOfUrl),
            _cursor.getString(_cursorIndexOfToken)));
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query in finally keeps both from leaking when
      // a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final String id) {
    // Removes the row with the given serverId; an unknown id changes nothing.
    TrackDaoImpl.execute(database, deleteStatement, id);
  }
}
