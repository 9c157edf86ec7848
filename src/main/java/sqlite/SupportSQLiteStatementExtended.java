/*
 * Adds update/delete and insert execution to a bindable statement.
 */
package sqlite;

public interface SupportSQLiteStatementExtended extends SupportSQLiteStatement {

    int executeUpdateDelete();

    long executeInsert();
}
