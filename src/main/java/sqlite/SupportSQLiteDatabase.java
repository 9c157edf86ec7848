/*
 * Database interface for compiling statements, running transactions, executing raw or
 * argument-bound SQL and querying cursors, and it is closeable.
 */
package sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SupportSQLiteDatabase extends Closeable {

    /**
     * Returns the extended statement type, so the caller can both bind and execute.
     */
    SupportSQLiteStatementExtended compileStatement(String sql);

    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    boolean inTransaction();

    boolean isWriteAheadLoggingEnabled();

    boolean isOpen();

    String getPath();

    void execSQL(String sql);

    void execSQLWithArgs(String sql, Object[] bindArgs);

    Cursor query(SupportSQLiteQuery query);

    /**
     * Same as query, with a CancellationSignal passed in to cancel the query.
     */
    Cursor queryWithCancellation(SupportSQLiteQuery query, CancellationSignal cancellationSignal);

    /**
     * @param query The sql query
     * @return A {@link Cursor Cursor} for the query.
     */
    Cursor queryString(String query);

    void yieldIfContended();

    List<Pair<String, String>> getAttachedDbs();

}
