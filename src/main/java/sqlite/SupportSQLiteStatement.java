/*
 * Typed binding of positional values on a compiled statement, and it is closeable.
 */
package sqlite;

import java.io.Closeable;

public interface SupportSQLiteStatement extends Closeable {


    void bindString(int index, String value);

    void bindDouble(int index, double value);

    void bindLong(int index, long value);

    void bindBlob(int index, byte[] value);

    void bindNull(int index);
}
