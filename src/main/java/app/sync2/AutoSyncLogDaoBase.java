/*
 * Abstract contract for auto-sync log rows: insert, purge expired rows, and look up by id or by
 * server and filial.
 */
package app.sync2;

import java.util.List;

/**
 * Reads and writes rows of auto_sync_log_tables.
 */
public abstract class AutoSyncLogDaoBase {
  public abstract void insert(SyncLog syncLog);

  public abstract void deleteExpired();

  public abstract SyncLog findById(String autoSyncLogId);

  public abstract List<SyncLog> findByServerAndFilial(String serverId, String filialId);
}
