/*
 * Routes Flutter method-channel calls by method name to three nested handlers: reference-table
 * reads and writes, sync-log reads, and sync work control. The ref_dao and auto_sync_log handlers
 * use a second "method" argument to choose the operation, while the sync handler switches again on
 * the call name itself. Every database access goes through the AutoSyncDatabase instance obtained
 * from the stored context. Sync state is read from WorkManager unique work named from server and
 * filial ids. Most branches reply at once, but sync and available-ids updates reply later from
 * their callbacks.
 */
package autosync;

import android.content.Context;
import android.util.Log;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.sync2.AutoSyncLogDaoBase;
import app.sync2.SyncStorage;
import app.sync2.RefTable;
import app.sync2.SyncLog;

import ids.AvailableIdsCallback;
import app.network.AvailableIdsFiles;
import ids.AvailableIdsUpdater;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;

import model.Server;
import model.FilialSyncInfo;

import uz.greenwhite.auto_sync.ref.AutoSyncDatabase;
import uz.greenwhite.auto_sync.worker.SyncWorker;

public class MethodCallHandler implements MethodChannel.MethodCallHandler {
    /**
     * Needed by every handler to reach the database, WorkManager and the available-ids file
     * location.
     */
    private final Context context;

    MethodCallHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result rawResult) {
        if ("ref_dao".equals(call.method)) {
            RefDaoMethod.handle(context, call, rawResult);
        } else if ("auto_sync_log".equals(call.method)) {
            AutoSyncLogMethod.handle(context, call, rawResult);
        } else if ("sync".equals(call.method) || "sync_is_run".equals(call.method) || "update_available_ids".equals(call.method)) {
            SyncMethod.call(context, call, rawResult);
        } else {
            // Names not listed above are reported back as not implemented.
            rawResult.notImplemented();
        }
    }

    static class RefDaoMethod {
        public static void handle(Context context, MethodCall call, MethodChannel.Result rawResult) {
            // A missing "method" argument leaves a null string, and switching on it throws
            // NullPointerException rather than reaching the default branch.
            String method = call.argument("method");
            switch (method) {
                case "load": {
                    String serverId = call.argument("server_id");
                    // requireNonNull throws with this message, and nothing here catches it.
                    Objects.requireNonNull(serverId, "ref_dao load server_id is required");
                    String code = call.argument("code");
                    Objects.requireNonNull(code, "ref_dao load code is required");

                    RefTable refTable = AutoSyncDatabase.getInstance(context).getRefTableDao().findByServerIdAndCode(serverId, code);

                    // An absent row is answered with an empty string rather than null, so the
                    // caller cannot tell a missing row from a stored empty value.
                    rawResult.success(refTable == null ? "" : refTable.getValue());
                    break;
                }
                case "load_with_code": {
                    String code = call.argument("code");
                    Objects.requireNonNull(code, "ref_dao load code is required");

                    // Returns rows for this code across all servers, unlike "load", which also
                    // filters by server.
                    List<RefTable> refTables = AutoSyncDatabase.getInstance(context).getRefTableDao().findByCode(code);

                    // Only the values are returned, in the order the DAO gives them, with the
                    // server ids dropped.
                    List<String> values = new ArrayList<>(refTables.size());
                    for (RefTable refTable : refTables) {
                        values.add(refTable.getValue());
                    }

                    rawResult.success(values);
                    break;
                }
                case "save": {
                    String serverId = call.argument("server_id");
                    Objects.requireNonNull(serverId, "ref_dao load server_id is required");
                    String code = call.argument("code");
                    Objects.requireNonNull(code, "ref_dao load code is required");
                    String value = call.argument("value");
                    Objects.requireNonNull(value, "ref_dao load code is required");

                    RefTable refTable = RefTable.create(serverId, code, value);
                    AutoSyncDatabase.getInstance(context).getRefTableDao().upsert(refTable, false);

                    // "S" is the fixed acknowledgement once the upsert returns without throwing.
                    rawResult.success("S");
                    break;
                }
                default: {
                    rawResult.notImplemented();
                }
            }
        }
    }

    static class AutoSyncLogMethod {
        public static void handle(Context context, MethodCall call, MethodChannel.Result rawResult) {
            String method = call.argument("method");
            switch (method) {
                case "load": {
                    String autoSyncLogId = call.argument("auto_sync_log_id");
                    Objects.requireNonNull(autoSyncLogId, "auto_sync_log_dao load auto_sync_log_id is required");

                    SyncLog log = AutoSyncDatabase.getInstance(context).getLogDao().findById(autoSyncLogId);

                    // A missing log is answered with an empty map instead of an error.
                    rawResult.success(log == null ? new HashMap<>() : log.toMap());
                    break;
                }
                case "load_all": {
                    AutoSyncLogDaoBase autoSyncLogDao = AutoSyncDatabase.getInstance(context).getLogDao();

                    String serverId = call.argument("server_id");
                    String filialId = call.argument("filial_id");
                    // A missing or empty server or filial id yields an empty list, not an error.
                    if (serverId == null || serverId.isEmpty() || filialId == null || filialId.isEmpty()) {
                        rawResult.success(new ArrayList<>());
                        return;
                    }
                    List<SyncLog> logs = autoSyncLogDao.findByServerAndFilial(serverId, filialId);

                    // Each log is turned into a string map so the channel can encode it.
                    List<Map<String, String>> logMaps = new ArrayList<>(logs.size());
                    for (SyncLog log : logs) {
                        logMaps.add(log.toMap());
                    }

                    rawResult.success(logMaps);
                    break;
                }
                default:
                    rawResult.notImplemented();
            }
        }
    }

    static class SyncMethod {
        // The worker reports (message, details, code); the channel expects the code first
        private static Unit reportError(MethodChannel.Result rawResult, String message, String details, String code) {
            rawResult.error(code, message, details);
            return null;
        }

        /**
         * Only the result payload of FilialSyncInfo is sent back.
         */
        private static Unit reportResult(MethodChannel.Result rawResult, FilialSyncInfo syncResult) {
            rawResult.success(syncResult.getResult());
            return null;
        }

        /**
         * The default branch replies nothing, and only the three names routed by onMethodCall
         * reach here.
         */
        public static void call(Context context, MethodCall call, MethodChannel.Result rawResult) {
            switch (call.method) {
                case "sync_is_run": {
                    try {
                        String serverId = call.argument("server_id");
                        // Here filial_id must arrive as an integer, whereas "sync" reads it as a
                        // string and parses it.
                        Integer filialId = call.argument("filial_id");

                        if (serverId == null || filialId == null) {
                            rawResult.error("error", "serverId, filialId are must be not null", null);
                            return;
                        }
                        WorkManager workManager = WorkManager.getInstance(context);

                        // The unique work name joins the ids, so server "s1" and filial 7 give
                        // "s1#7_sync". get() blocks until WorkManager returns the list.
                        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(serverId + "#" + filialId + "_sync").get();
                        // Stays false when there is no matching work or more than one entry.
                        Boolean isRunning = false;

                        if (infos.size() == 1) {
                            WorkInfo workInfo = infos.get(0);
                            // Blocked, enqueued and running count as active, and succeeded, failed
                            // or cancelled work reports false.
                            if (workInfo.getState() == WorkInfo.State.BLOCKED || workInfo.getState() == WorkInfo.State.ENQUEUED || workInfo.getState() == WorkInfo.State.RUNNING) {
                                isRunning = true;
                            } else {
                                isRunning = false;
                            }
                        }
                        rawResult.success(isRunning);
                    } catch (Exception e) {
                        // Any failure, including one thrown by the blocking get(), is answered as
                        // "error" with the exception message and its string form.
                        rawResult.error("error", e.getMessage(), e.toString());
                        Log.d("debug", e.getMessage());
                    }
                    break;
                }
                case "sync": {
                    try {
                        String serverId = call.argument("server_id");
                        // parseInt throws NumberFormatException for a missing or non-numeric
                        // value, and the catch below turns that into an error reply.
                        Integer filialId = Integer.parseInt(call.argument("filial_id"));
                        Server server = SyncStorage.Companion.getStorage(AutoSyncDatabase.getInstance(context)).findServer(context, serverId);
                        // The last stamp is kept per server and filial and is passed to the worker
                        // with the other arguments.
                        String lastStamp = SyncStorage.Companion.getStorage(AutoSyncDatabase.getInstance(context)).getLastStamp(context, serverId,filialId);
                        String projectCode = call.argument("project_code");
                        String entriesFilePath = call.argument("entries_file_path");


                        String deviceInfo = call.argument("device_info");
                        if (deviceInfo == null) {
                            // A missing device_info falls back to the text "[]".
                            deviceInfo = "[]";
                        }

                        Log.d("debug", "======================= MethodSync.call() =======================");
                        Log.d("debug", "serverId="+serverId);
                        Log.d("debug", "server="+(server != null ? server.toString() : "null"));
                        Log.d("debug", "laststamp="+lastStamp);
                        Log.d("debug", "projectCode="+projectCode);
                        Log.d("debug", "filialId="+(filialId != null ? filialId.toString() : "null"));
                        Log.d("debug", "entries_file_path="+entriesFilePath);

                        // entriesFilePath may be null, since it is not checked here.
                        if (serverId == null || server == null || projectCode == null || filialId == null) {
                            rawResult.error("error", "serverId, server, projectCode, filialId are must be not null", null);
                            return;
                        }

                        // Nothing is answered at this point. The worker replies later through one
                        // of the two lambdas: reportError reorders its arguments into the
                        // channel's code-first form, and reportResult sends only the result
                        // payload.
                        SyncWorker.Companion.enqueue(context, serverId,  server.getUrl(), server.getLogin(), projectCode, filialId, lastStamp, deviceInfo, false, entriesFilePath, (message, details, code) -> MethodCallHandler.SyncMethod.reportError(rawResult, message, details, code), syncResult -> MethodCallHandler.SyncMethod.reportResult(rawResult, syncResult));
                    } catch (Exception e) {
                        rawResult.error("error", e.getMessage(), e.toString());
                        Log.d("debug", e.getMessage());
                    }
                    break;
                }
                case "update_available_ids": {
                    try {
                        String serverId = call.argument("server_id");
                        Integer filialId = call.argument("filial_id");
                        String tempFilePath = call.argument("temp_file_path");

                        // Both ids and a non-empty temp file path are needed before any file work
                        // starts.
                        if (serverId == null || serverId.isEmpty() || filialId == null || tempFilePath == null || tempFilePath.isEmpty()) {
                            rawResult.error("error", "serverId, filialId are must be not null", null);
                            return;
                        }

                        // The target file is derived from server and filial, so each pair has its
                        // own available-ids file.
                        File availableIdsFile = AvailableIdsFiles.Companion.getAvailableIdsFile(context, serverId, filialId);
                        File tempFile = new File(tempFilePath);

                        // The temp file is the first argument and the per-filial file the second.
                        // The reply comes only from this callback, either true or an error whose
                        // message and details are both the error text.
                        AvailableIdsUpdater updater = new AvailableIdsUpdater(tempFile, availableIdsFile, new AvailableIdsCallback() {
                            @Override
                            public void onSuccess() {
                                rawResult.success(true);
                            }

                            @Override
                            public void onError(String error) {
                                rawResult.error("error", error, error);
                                Log.d("debug", error);
                            }
                        });
                        // The call returns after start(), and the reply is left to the callback
                        // above.
                        updater.start();
                    } catch (Exception e) {
                        rawResult.error("error", e.getMessage(), e.toString());
                        Log.d("debug", e.getMessage());
                    }
                    break;
                }
                default: {
                }
            }
        }
    }
}
