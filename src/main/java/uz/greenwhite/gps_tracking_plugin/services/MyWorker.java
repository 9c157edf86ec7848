/*
 * Periodic background job that turns the tracking service on or off to match stored client state,
 * plus a helper that schedules it. doWork reads the stored client ids, asks whether any of them is
 * active and passes that answer to GpsTrackService. scheduleWorker registers the job once, as
 * unique periodic work named after the class.
 */
package uz.greenwhite.gps_tracking_plugin.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import tracking.TrackingRepository;

public class MyWorker extends Worker {

    public MyWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result doWork() {
        System.out.println("MyWorker.doWork()");
        Context context = getApplicationContext();
        try {
            TrackingRepository repository = TrackingRepository.INSTANCE;
            Set<String> clientIds = repository.getClientIds(context);
            boolean enabled = repository.hasAnyActiveClient(context, clientIds);
            GpsTrackService.Companion.setServiceRunning(context, enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success is returned even after an exception, so WorkManager does not retry early; the
        // next periodic run checks again.
        return Result.success();
    }

    // Enqueues this worker as unique periodic work unless it is already enqueued or running.
    public static boolean scheduleWorker(@NonNull Context context) {
        try {
            WorkManager workManager = WorkManager.getInstance(context);
            // get() blocks until WorkManager answers; an interruption or failed lookup lands in
            // the catch and returns false.
            List<WorkInfo> workInfoList = workManager.getWorkInfosForUniqueWork(MyWorker.class.getName()).get();
            for (WorkInfo info : workInfoList) {
                boolean running = info.getState() == WorkInfo.State.RUNNING;
                boolean enqueued = info.getState() == WorkInfo.State.ENQUEUED;
                // A request is enqueued only when no entry is RUNNING or ENQUEUED, which includes
                // an empty list.
                if (running | enqueued) {
                    System.out.println("Worker is Scheduled");
                    return true;
                }
            }

            System.out.println("Worker is not Scheduled");
            // WorkManager raises a period below 15 minutes and a flex below 5 minutes to those
            // minimums, so runs come about every 15 minutes, not every 2.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    MyWorker.class,
                    2,
                    TimeUnit.MINUTES,
                    1,
                    TimeUnit.MINUTES
            ).build();
            workManager.enqueueUniquePeriodicWork(MyWorker.class.getName(), ExistingPeriodicWorkPolicy.KEEP, request);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
