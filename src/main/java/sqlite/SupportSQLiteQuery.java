/*
 * Pairs getSql with bindTo, so callers prepare the SQL and then fill its placeholders.
 */
package sqlite;

/**
 * A query's SQL text and the binding of its arguments to a statement.
 */
public interface SupportSQLiteQuery {

    String getSql();

    void bindTo(SupportSQLiteStatement statement);
}
