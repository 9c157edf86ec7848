/*
 * Periodic upload job that sends stored GPS tracks and a device status report to each configured
 * server. doWork first prepares the stored tracks: it fills in a date and time for each track,
 * then gives each date a request id. It then goes to every server that has track settings, posts
 * that server's tracks grouped by request id, and after that posts the status. Tracks are deleted
 * locally only after a successful post, and status data is cleared only after its own post
 * succeeds, so failed uploads are retried on later runs. scheduleWorker registers the job under
 * its class name with a network constraint.
 */
package uz.greenwhite.gps_tracking_plugin.services;

import android.content.Context;
import android.os.BatteryManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import tracking.TrackingRepository;

import entity.AutoSendServer;
import entity.GpsTrack;
import entity.GpsTrackSetting;

import api.ApiClient;

import util.DateFormats;
import util.StringArrays;

import status.GpsStatus;

import com.google.gson.Gson;

public class SendGpsWorker extends Worker {

    public SendGpsWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result doWork() {
        System.out.println("SendGpsWorker.doWork()");
        Context context = getApplicationContext();
        // Failures while preparing data or loading servers are printed, and the run still reports
        // success, leaving unsent data for the next period.
        try {
            // updateRequestIds catches its own errors, but a failure in updateTrackDates while
            // reading all tracks ends the whole run here.
            prepareData(context);

            TrackingRepository repository = TrackingRepository.INSTANCE;
            List<AutoSendServer> servers = repository.getServers(context);
            Log.d("SendGpsWorker", "============began===========");
            Log.d("SendGpsWorker", "servers.size = " + servers.size());
            for (AutoSendServer server : servers) {
                Log.d("SendGpsWorker", "server = " + server.toString());
                List<GpsTrackSetting> trackSettings = repository.getSettingsForClient(context, server.getId());
                Log.d("SendGpsWorker", "trackSettings.size = " + trackSettings.size());
                // Servers without track settings get neither tracks nor status.
                if (!trackSettings.isEmpty()) {
                    sendTracks(context, server, trackSettings);
                    // Status is sent after the tracks and in its own try, so a status failure does
                    // not stop the remaining servers.
                    try {
                        sendStatus(context, server);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.d("SendGpsWorker", "============end===========");
        }
        return Result.success();
    }

    private void prepareData(@NonNull Context context) {
        // Request ids are assigned per date value, and updateTrackDates is what writes those
        // dates, so it must run first.
        updateTrackDates(context);
        updateRequestIds(context);
    }

    private void sendTracks(@NonNull Context context, @NonNull AutoSendServer server, @NonNull List<GpsTrackSetting> trackSettings) {
        try {
            ApiClient api = ApiClient.Companion.create(server.getUrl());
            TrackingRepository repository = TrackingRepository.INSTANCE;
            // Batch ids are read once per server and shared by all of its settings; each setting
            // queries tracks for its own filial under every id.
            List<String> requestIds = repository.getBatchIds(context, server.getId());
            Log.d("SendGpsWorker", "requestIds.size = " + requestIds.size());
            for (GpsTrackSetting trackSetting : trackSettings) {
                if (!trackSetting.isActive()) {
                    continue;
                }
                // Holds one entry per batch id that has tracks for this filial, carrying
                // track_date taken from the first track, batch_id, filial_id and data.
                List<Map<String, String>> list = new ArrayList<>();
                for (String requestId : requestIds) {
                    List<GpsTrack> tracks = repository.getTracks(context, server.getId(), trackSetting.getFilialId(), requestId);
                    if (tracks.isEmpty()) {
                        continue;
                    }

                    Log.d("SendGpsWorker", "trackSetting" + trackSetting.toString() + "Tracks: ");
                    for (GpsTrack track : tracks) {
                        Log.d("SendGpsWorker", track.toString());
                    }

                    Map<String, String> map = new HashMap<>();
                    map.put("track_date", tracks.get(0).getDate());
                    map.put("batch_id", requestId);
                    map.put("filial_id", trackSetting.getFilialId());
                    list.add(map);

                    // One tab-separated line per track, the lines joined by newlines
                    List<String> lines = new ArrayList<>();
                    for (GpsTrack track : tracks) {
                        // location must hold a comma. Without one, split[1] throws and the outer
                        // catch ends sending for this whole server.
                        String[] split = track.getLocation().split(",");
                        String line = StringArrays.join("\t", track.getTime(), split[0], split[1], track.getAccuracy(), "0", track.getAccuracy(), "T");
                        lines.add(line);
                    }
                    // The trailing empty entry makes the joined text end with a newline: two
                    // tracks give "line1\nline2\n".
                    lines.add("");
                    String data = StringArrays.joinList("\n", lines);
                    map.put("data", data);
                }

                // Skipping the post when no batch had tracks avoids sending an empty array.
                if (list.isEmpty()) {
                    continue;
                }
                // This try covers one filial, so a failed post or delete lets the other settings
                // continue.
                try {
                    String json = new Gson().toJson(list);
                    Call<String> call = api.postTracks(server.getToken(), trackSetting.getFilialId(), "trade", json);
                    Response<String> response = call.execute();
                    if (response.isSuccessful()) {
                        String body = response.body();
                        Log.d("SendGpsWorker", "============================");
                        Log.d("SendGpsWorker", "GPS tracking successfully sent. Request Ids:");
                        // Deletion runs for every batch id of this filial, including ids that had
                        // no tracks; an unsuccessful response deletes nothing, so those tracks are
                        // sent again next run.
                        for (String requestId : requestIds) {
                            Log.d("SendGpsWorker", "removeTracksByRequestId(" + requestId + ")");
                            repository.deleteTrack(context, server.getId(), trackSetting.getFilialId(), requestId);
                        }
                        Log.d("SendGpsWorker", "============================");
                    } else {
                        Log.d("SendGpsWorker", "HTTP ERROR = " + response.errorBody().string());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Reached when creating the client, loading batch ids or splitting a location fails;
            // sending stops for this server, but doWork still sends its status.
            e.printStackTrace();
            Log.d("SendGpsWorker", "ERROR = " + e.getMessage());
        }
    }

    private void sendStatus(@NonNull Context context, @NonNull AutoSendServer server) {
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // BATTERY_PROPERTY_CAPACITY gives the remaining charge as an integer percent.
            int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            ApiClient api = ApiClient.Companion.create(server.getUrl());

            Map<String, Object> map = new HashMap<>();
            map.put("battery", batLevel);
            // Formatted in the device's default time zone, not UTC.
            map.put("local_time", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
            map.put("gps_data", GpsStatus.getInstance(context).getData());

            String json = new Gson().toJson(map);
            System.out.println("----------------- GPS STATUS DATA \n\n" + json + "\n\n");
            Call<String> call = api.postStatus(server.getToken(), "trade", json);

            Response<String> response = call.execute();
            // GpsStatus data is cleared only after the server accepts it, so status gathered
            // during failed runs accumulates and goes out in the next successful report.
            if (response.isSuccessful()) {
                GpsStatus.getInstance(context).clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SendGpsWorker", "ERROR = " + e.getMessage());
        }
    }

    // Enqueues this worker as unique periodic work that needs a network connection,
    // unless it is already enqueued or running.
    public static boolean scheduleWorker(@NonNull Context context) {
        try {
            WorkManager workManager = WorkManager.getInstance(context);
            List<WorkInfo> workInfoList = workManager.getWorkInfosForUniqueWork(SendGpsWorker.class.getName()).get();
            for (WorkInfo info : workInfoList) {
                boolean running = info.getState() == WorkInfo.State.RUNNING;
                boolean enqueued = info.getState() == WorkInfo.State.ENQUEUED;
                if (running | enqueued) {
                    System.out.println("SendGpsWorker is Scheduled");
                    return true;
                }
            }

            System.out.println("SendGpsWorker is not Scheduled");
            // The network constraint holds each run back until the device is connected, since the
            // run posts to servers.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // As in MyWorker, WorkManager raises the 2-minute period and 1-minute flex to its 15-
            // and 5-minute minimums.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    SendGpsWorker.class,
                    2,
                    TimeUnit.MINUTES,
                    1,
                    TimeUnit.MINUTES
            ).setConstraints(constraints).build();
            workManager.enqueueUniquePeriodicWork(SendGpsWorker.class.getName(), ExistingPeriodicWorkPolicy.KEEP, request);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Fills in the date and time of every stored track from its timestamp.
    private void updateTrackDates(@NonNull Context context) {
        TrackingRepository repository = TrackingRepository.INSTANCE;
        List<GpsTrack> tracks = repository.getAllTracks(context);
        for (GpsTrack track : tracks) {
            try {
                // trackTime must parse as a long; a bad value skips only that track.
                Date date = new Date(Long.parseLong(track.getTrackTime()));
                String strDate = DateFormats.format(date, DateFormats.DATE);
                String strTime = DateFormats.format(date, DateFormats.TIME);

                repository.saveTrackDateTime(context, track.getUniqueId(), track.getTrackTime(), strDate, strTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Gives each pending date its own request id, derived from the current time.
    private void updateRequestIds(@NonNull Context context) {
        TrackingRepository repository = TrackingRepository.INSTANCE;
        try {
            List<String> dates = repository.getPendingDates(context);
            // Incrementing before each use gives every date a distinct id within one run: with now
            // = 1000 and two dates, the ids are "1001" and "1002".
            long now = System.currentTimeMillis();
            for (String date : dates) {
                now++;
                repository.updateRequestId(context, date, String.valueOf(now));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
