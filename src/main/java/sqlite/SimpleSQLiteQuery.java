/*
 * Holds a SQL string with an optional array of positional arguments, and binds them to a statement
 * when bindTo is called.
 */
package sqlite;

public final class SimpleSQLiteQuery implements SupportSQLiteQuery {
    private final String sql;
    private final Object[] bindArgs;

    @Override
    public void bindTo(SupportSQLiteStatement statement) {
        bind(statement, bindArgs);
    }

    public SimpleSQLiteQuery(String query) {
        // A query with no arguments keeps a null array, which bind treats as nothing to bind.
        this(query, null);
    }

    public SimpleSQLiteQuery(String query, Object[] bindArgs) {
        sql = query;
        this.bindArgs = bindArgs;
    }

    /**
     * Float widens to double. Long, Integer, Short, Byte and Boolean all bind as long, with true
     * as 1 and false as 0. Any other type, such as Character, throws IllegalArgumentException.
     */
    private static void bindArgument(SupportSQLiteStatement stmt, int index, Object arg) {
        if (arg == null) {
            stmt.bindNull(index);
        } else if (arg instanceof byte[]) {
            stmt.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            stmt.bindDouble(index, (Float) arg);
        } else if (arg instanceof Double) {
            stmt.bindDouble(index, (Double) arg);
        } else if (arg instanceof Long) {
            stmt.bindLong(index, (Long) arg);
        } else if (arg instanceof Integer) {
            stmt.bindLong(index, (Integer) arg);
        } else if (arg instanceof Short) {
            stmt.bindLong(index, (Short) arg);
        } else if (arg instanceof Byte) {
            stmt.bindLong(index, (Byte) arg);
        } else if (arg instanceof String) {
            stmt.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            Boolean bool = (Boolean) arg;
            stmt.bindLong(index, bool ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }

    /**
     * SQLite parameters are numbered from 1, so element i goes to index i+1. For example, {"a", 5}
     * binds "a" at 1 and 5 as a long at 2.
     */
    public static void bind(SupportSQLiteStatement statement, Object[] bindArgs) {
        if (bindArgs == null) {
            return;
        }
        int argCount = bindArgs.length;
        for (int i = 0; i < argCount; i++) {
            Object arg = bindArgs[i];
            bindArgument(statement, i + 1, arg);
        }
    }

    @Override
    public String getSql() {
        return sql;
    }
}
