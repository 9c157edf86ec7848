/*
 * Answers text with one SELECT bound to code and lang_code and reads only the value column. The
 * statement comes from Room's pool and is released together with the cursor in the finally block.
 */
package translate;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.Collections;
import java.util.List;

/**
 * Reads tb_translate_tables rows of the plugin database.
 */
public final class TranslateDaoImpl extends DataDao {
  private final RoomDatabase database;

  public TranslateDaoImpl(final RoomDatabase database) {
    this.database = database;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public String text(final String code, final String lang) {
    final String _sql = "SELECT value FROM tb_translate_tables WHERE code = ? AND lang_code = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, code);
    _statement.bindString(2, lang);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // value is the only selected column, hence index 0; if several rows match, the first one
      // returned is used.
      return _cursor.moveToFirst() ? _cursor.getString(0) : "";
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
