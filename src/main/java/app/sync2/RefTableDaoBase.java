/*
 * Abstract reference-row DAO that adds listener fan-out on top of the insert declared by
 * RefTableDao.
 */
package app.sync2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import reftable.RefTableListener;

/**
 * Reads tb_ref_tables rows and tells the listeners about rows written through upsert.
 */
public abstract class RefTableDaoBase implements RefTableDao {
  /**
   * Copy-on-write lets listeners be added or removed while upsert iterates over a snapshot.
   */
  private final List<RefTableListener> listeners = new CopyOnWriteArrayList<>();

  public abstract RefTable findByServerIdAndCode(String serverId, String code);

  public abstract List<RefTable> findByCode(String code);

  public void upsert(RefTable refTable, boolean notifyListeners) {
    insert(refTable);
    // Listeners run after the insert, on the calling thread; one that throws stops the rest.
    if (notifyListeners) {
      for (RefTableListener listener : listeners) {
        listener.onRefTableChanged(refTable);
      }
    }
  }

  public void addListener(RefTableListener listener) {
    listeners.add(listener);
  }

  public void removeListener(RefTableListener listener) {
    listeners.remove(listener);
  }
}
