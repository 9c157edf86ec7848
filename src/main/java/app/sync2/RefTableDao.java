/*
 * Declares one write operation: inserting a single RefTable row.
 */
package app.sync2;

public interface RefTableDao {
  void insert(RefTable refTable);
}
