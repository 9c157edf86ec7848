/*
 * Runs one background sync of local entries for a single server and filial through WorkManager,
 * and reports its outcome back to the caller. The companion's enqueue packs the connection
 * settings into input data, queues the work under a unique per-server-and-filial name, and watches
 * that work to call onSuccess or onFailure. In doWork the entries file is read, sent as one
 * request or as one request per entry, and every response line is sorted into entry, tape or
 * available-id lists. When a laststamp was given, tape ids the server lists but the local
 * available-ids file lacks are requested in a further call. The lists are written to files, a sync
 * log and the file paths are saved in SyncStorage, and the paths go back in the result data.
 */
package uz.greenwhite.auto_sync.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.sync.SyncApi
import autosync.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.network.AvailableIdsFiles
import java.io.File
import java.io.FileWriter
import java.util.Calendar
import org.json.JSONArray
import model.FilialSyncInfo
import retrofit2.Response
import app.sync2.SyncInfo
import app.sync2.SyncStorage
import uz.greenwhite.auto_sync.ref.AutoSyncDatabase

/**
 * Each run handles one server and filial pair; all results pass through the mutable lists and the
 * SyncInfo log that doWork creates and hands down to the helpers.
 */
class SyncWorker(private val appContext: Context, workerParameters: WorkerParameters) :
    Worker(appContext, workerParameters) {
    /**
     * Used both to show the progress notification and to cancel it on every exit path, including
     * onStopped.
     */
    private val notificationManager: NotificationManager =
        applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val gson by lazy { Gson() }
    /**
     * Every run posts under this one id, so a newer sync replaces the notification of an older one
     * instead of adding a second.
     */
    private val notificationId = 500
    /**
     * Used as both the channel id and its visible name on API 26 and later.
     */
    private val channelId = "demo"

    /**
     * Removes the progress notification when WorkManager stops the work before doWork returns.
     */
    override fun onStopped() {
        super.onStopped()
        notificationManager.cancel(notificationId)
    }

    /**
     * A negative FILIAL_ID (the default when the key is absent) or an empty SERVER_ID fails at
     * once, before any log object exists, so such a run is never saved in the log store.
     */
    override fun doWork(): Result {
        val serverId = inputData.getString("SERVER_ID") ?: ""
        val filialId = inputData.getInt("FILIAL_ID", -1)
        val deviceInfo = inputData.getString("DEVICE_INFO") ?: ""
        if (serverId.isNotEmpty() && filialId >= 0) {
            // This log object collects timings, sizes, status codes and errors from every step and
            // is saved on both success and failure paths.
            val log = SyncInfo.create(serverId = serverId, filialId = filialId)
            return try {
                val store = SyncStorage.getStorage(AutoSyncDatabase.getInstance(appContext))
                log.jobStartTime = System.currentTimeMillis()
                // Shown before any network call, so that every later return and the catch block
                // must cancel it.
                showSyncNotification()
                val serverUrl = inputData.getString("SERVER_URL") ?: ""
                val token = inputData.getString("TOKEN") ?: ""
                val projectCode = inputData.getString("PROJECT_CODE") ?: ""
                val laststamp = inputData.getString("LASTSTAMP") ?: ""
                val entriesFilePath = inputData.getString("ENTRIES_FILE_PATH") ?: ""
                // Stays -1 when the work was queued without this key; enqueue always sets it to
                // the enqueue time.
                log.jobRequestTime = inputData.getLong("JOB_REQUEST_TIME", -1L)
                // Marks the run as automatic ("A") when it came from a schedule, otherwise as
                // manual ("M").
                log.syncKind = if (inputData.getBoolean("FROM_SCHEDULE", false)) "A" else "M"
                log.timeZone = Calendar.getInstance().timeZone.displayName
                // Yields "[]" when no path was given or the file is missing, so the requests below
                // still get a valid JSON array.
                val entries = readEntriesFile(entriesFilePath)
                Log.d("debug", "=====================================")
                Log.d("debug", entries)
                Log.d("debug", "=====================================")
                log.batteryLevel = batteryLevel()
                // Unlike the missing-id case above, this failure goes through buildFailure, so the
                // log with its start time and battery level is saved.
                if (serverUrl.isNotEmpty() && token.isNotEmpty() && projectCode.isNotEmpty()) {
                    val tapes: MutableList<String> = mutableListOf()
                    val entriesList: MutableList<String> = mutableListOf()
                    val availableTapesIds: MutableList<String> = mutableListOf()
                    // The stored flag picks between one request with all entries and one request
                    // per entry; both fill the same three lists.
                    val isSendingEntitiesSeparatelyDisabled =
                        store.isSendingEntitiesSeparatelyDisabled()
                    Log.d(
                        "debug",
                        "Sending entities separately is ${if (isSendingEntitiesSeparatelyDisabled) "disables" else "enabled"}"
                    )
                    if (isSendingEntitiesSeparatelyDisabled) {
                        sendEntriesCombined(
                            serverUrl,
                            token,
                            projectCode,
                            laststamp,
                            filialId,
                            deviceInfo,
                            entries,
                            entriesList,
                            tapes,
                            availableTapesIds,
                            log
                        )
                    } else {
                        sendEntriesSeparately(
                            serverUrl,
                            token,
                            projectCode,
                            laststamp,
                            filialId,
                            deviceInfo,
                            entries,
                            entriesList,
                            tapes,
                            availableTapesIds,
                            log
                        )
                    }
                    // Extra tapes are only requested when a laststamp exists; with an empty
                    // laststamp the list stays empty and no extra-tape file is written.
                    var extraSyncTapes: List<String> = emptyList()
                    if (laststamp.isNotEmpty()) {
                        extraSyncTapes = loadExtraTapes(
                            availableTapesIds,
                            token,
                            filialId,
                            projectCode,
                            serverUrl,
                            serverId,
                            log
                        )
                    }
                    // Each of these paths is null when its list was empty, because
                    // writeLinesToFile writes nothing in that case.
                    val localTapeFilePath =
                        writeLinesToFile("${serverId}#${filialId}_tapes.txt", tapes)
                    val entryFilePath =
                        writeLinesToFile("${serverId}#${filialId}_entries.txt", entriesList)
                    val extraSyncTapeFilePath = writeLinesToFile(
                        "${serverId}#${filialId}_extra_tapes.txt",
                        extraSyncTapes.toList()
                    )
                    val availableTapesFilePath = writeLinesToFile(
                        "${serverId}#${filialId}_temp_available_ids.txt",
                        availableTapesIds
                    )
                    log.jobEndTime = System.currentTimeMillis()
                    val syncLog = log.toLog()
                    store.saveLog(syncLog)

                    // A list that was empty in this run keeps the file path saved by the previous
                    // run, so stored paths are only replaced, never cleared.
                    val prev = store.loadSyncInfo(serverId, filialId)
                    val resolvedTapeFilePath =
                        localTapeFilePath.takeUnless { it.isNullOrEmpty() } ?: prev?.tapeFilePath.orEmpty()

                    val resolvedEntryFilePath =
                        entryFilePath.takeUnless { it.isNullOrEmpty() } ?: prev?.entryFilePath.orEmpty()

                    // The log id always comes from this run, unlike the file paths, which can fall
                    // back to earlier ones.
                    val resolvedAutoSyncLogId = syncLog.autoSyncLogId

                    val resolvedExtraTapeFilePath =
                        extraSyncTapeFilePath.takeUnless { it.isNullOrEmpty() } ?: prev?.extraTapeFilePath.orEmpty()

                    val resolvedAvailableIdsFilePath =
                        availableTapesFilePath.takeUnless { it.isNullOrEmpty() } ?: prev?.availableIdsFilePath.orEmpty()
                    store.saveSyncInfo(FilialSyncInfo(
                        serverId = serverId,
                        filialId = filialId,
                        tapeFilePath = resolvedTapeFilePath,
                        entryFilePath = resolvedEntryFilePath,
                        autoSyncLogId = resolvedAutoSyncLogId,
                        extraTapeFilePath = resolvedExtraTapeFilePath,
                        availableIdsFilePath = resolvedAvailableIdsFilePath
                    ))
                    store.saveLastSyncTime(serverId, filialId, System.currentTimeMillis())
                    notificationManager.cancel(notificationId)
                    // The output carries the paths from this run as they are, so an empty list
                    // gives a null value here while the stored FilialSyncInfo keeps the earlier
                    // path; onWorkInfo turns null into an empty string.
                    return Result.success(
                        Data.Builder()
                            .putString("SERVER_ID", serverId)
                            .putString("FILIAL_ID", filialId.toString())
                            .putString("TAPE_FILE_PATH", localTapeFilePath)
                            .putString("ENTRY_FILE_PATH", entryFilePath)
                            .putString(
                                "AUTO_SYNC_LOG_ID",
                                syncLog.autoSyncLogId
                            )
                            .putString(
                                "EXTRA_SYNC_TAPE_FILE_PATH",
                                extraSyncTapeFilePath
                            )
                            .putString("AVAILABLE_IDS_FILE_PATH", availableTapesFilePath)
                            .build()
                    )
                } else {
                    notificationManager.cancel(notificationId)
                    buildFailure(
                        log,
                        "ServerUrl, token, projectCode someone is null or empty. All of them must be not null and not empty"
                    )
                }
            } catch (e: Exception) {
                // Any exception from storage, network, JSON parsing or file writing ends here; the
                // error text goes to ERROR_MESSAGE and the stack trace to ERROR_DETAIL, while
                // ERROR_HTTP_CODE stays empty.
                e.printStackTrace()
                notificationManager.cancel(notificationId)
                buildFailure(
                    log,
                    e.toString(),
                    if (e.stackTrace.isNotEmpty()) e.stackTrace.contentToString() else ""
                )
            }
        } else {
            // Returned directly without buildFailure, so no log is written for this case.
            return Result.failure(
                Data.Builder()
                    .putString(
                        "ERROR_MESSAGE",
                        "ServerId, FilialId is null or empty. All of them must be not null and not empty"
                    )
                    .build()
            )
        }
    }

    /**
     * Reads the charge as a percentage through BATTERY_PROPERTY_CAPACITY for the sync log.
     */
    private fun batteryLevel(): Int {
        val batteryManager =
            appContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    /**
     * Compares the available ids the server just returned with the ids stored locally for this
     * server and filial, and asks the server only for ids missing locally. For example, server
     * tape A [1, 2, 3] against local A [2] requests A [1, 3]; a tape absent from the local file
     * requests all its ids. Errors are written to the log and an empty list is returned, so this
     * step never fails the whole sync.
     */
    private fun loadExtraTapes(
        serverAvailableTapeIds: List<String>,
        token: String,
        filialId: Int,
        projectCode: String,
        serverUrl: String,
        serverId: String,
        log: SyncInfo
    ): List<String> {
        Log.d("debug", "loadExtraTapeResult(serverAvailableIds=$serverAvailableTapeIds)")
        return try {
            val availableIdsFilePath =
                AvailableIdsFiles.getAvailableIdsPath(appContext, serverId, filialId)
            // Both lists are turned into maps from tape code to ids so the two sides can be
            // compared tape by tape.
            val sAvailableIds = parseAvailableIds(serverAvailableTapeIds)
            val localAvailableIds = readAvailableIdsFile(availableIdsFilePath)
            val cAvailableIds = parseAvailableIds(localAvailableIds)
            Log.d("debug", "availableIdsFilePath=$availableIdsFilePath")
            Log.d("debug", "sAvailableIds=$sAvailableIds")
            Log.d("debug", "currentAvailableIds=$cAvailableIds")
            // With no local ids to compare against, no extra request is sent.
            if (cAvailableIds.isEmpty()) {
                return emptyList()
            }
            val extraIds = HashMap<String, List<Long>>()
            for (entry in sAvailableIds) {
                if (cAvailableIds.containsKey(entry.key)) {
                    val cAvailableTapeIds = cAvailableIds[entry.key] ?: emptyList()
                    extraIds[entry.key] = entry.value.filterNot { cAvailableTapeIds.contains(it) }
                } else {
                    //all
                    extraIds[entry.key] = entry.value
                }
            }
            // keep only tapes that still have extra ids
            val requestIds = extraIds.filter { it.value.isNotEmpty() }
                .map { mapOf("tape_code" to it.key, "extra_ids" to it.value) }
                .toList()
            // Avoids a request when every tape code the server lists is fully present locally.
            if (requestIds.isEmpty()) {
                return emptyList()
            }
            // The body has the form {"tapes": [{"tape_code": ..., "extra_ids": [...]}]}, built
            // from the filtered map.
            val body = "{\"tapes\": ${gson.toJson(requestIds)}}"
            Log.d("debug", body)
            val api = SyncApi.getApi(serverUrl)
            val response = api.extraSync(token, projectCode, filialId, body).execute()
            // The status code is logged even on failure; an error response only sets
            // extraSyncErrorMessage and returns an empty list.
            log.extraSyncStatusCode = response.code()
            if (!response.isSuccessful) {
                log.extraSyncErrorMessage = response.errorBody()?.string() ?: "Result is null object"
                return emptyList()
            }
            // Each line of the response body becomes one entry of the extra-tape file.
            return response.body()?.split("\n") ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            log.extraSyncErrorMessage = e.toString()
            emptyList()
        }
    }

    /**
     * Builds a map from tape code to ids out of available-id lines. The first three characters of
     * each line are cut off, and the rest must split on a tab into exactly two parts, a tape code
     * and an id value. A value of at most two characters, such as "[]", gives an empty list for
     * that code; a value that starts with "[" is read as a JSON array of strings; any other value
     * is taken as one id. Ids that are not numbers are dropped by toLongOrNull. When a tape code
     * repeats, the new ids are added after the ones already collected.
     */
    private fun parseAvailableIds(lst: List<String>?): HashMap<String, List<Long>> {
        val idsByTapeCode: HashMap<String, List<Long>> = HashMap()
        lst?.forEach { line: String ->
            if (!(line.isEmpty() && line.length < 3)) {
                val newLine = line.substring(3)
                val tapeIds: MutableList<Long>
                val arr = newLine.split("\t")
                // Lines with no tab or with more than one tab are skipped.
                if (arr.isNotEmpty() && arr.size == 2) {
                    val tapeCode = arr[0].trim()
                    val availableTapeIds = arr[1].trim()

                    when {
                        availableTapeIds.length <= 2 -> {
                            idsByTapeCode[tapeCode] = emptyList()
                        }

                        availableTapeIds.startsWith("[") -> {
                            // The TypeToken keeps the List<String> element type so Gson can read
                            // the array.
                            val listType = object : TypeToken<List<String?>?>() {}.type
                            val lstAvailableIds = gson.fromJson<List<String>>(availableTapeIds, listType)
                            if (lstAvailableIds.isNotEmpty()) {
                                tapeIds = mutableListOf()
                                if (idsByTapeCode.containsKey(tapeCode)) {
                                    val availableIds = idsByTapeCode[tapeCode] ?: emptyList()
                                    tapeIds.addAll(availableIds)
                                }
                                tapeIds.addAll(lstAvailableIds
                                    .mapNotNull { it.toLongOrNull() }.toList())
                                idsByTapeCode[tapeCode] = tapeIds
                            }
                        }

                        else -> {
                            val lstAvailableIds = listOf(availableTapeIds)
                            if (lstAvailableIds.isNotEmpty()) {
                                tapeIds = mutableListOf()
                                if (idsByTapeCode.containsKey(tapeCode)) {
                                    val availableIds = idsByTapeCode[tapeCode] ?: emptyList()
                                    tapeIds.addAll(availableIds)
                                }
                                tapeIds.addAll(lstAvailableIds
                                    .mapNotNull { it.toLongOrNull() }.toList())
                                idsByTapeCode[tapeCode] = tapeIds
                            }
                        }
                    }
                }
            }
        }
        return idsByTapeCode
    }

    /**
     * Sends each entry in its own request. All entries but the last go out with execute_tape set
     * to N, and only the E or S lines of their responses are kept. The last entry goes out without
     * that flag, and its response fills all three lists and the size and status fields of the log.
     * For three entries this makes two intermediate calls and one final call; any unsuccessful
     * response throws and stops the sequence.
     */
    private fun sendEntriesSeparately(
        serverUrl: String,
        token: String,
        projectCode: String,
        laststamp: String,
        filialId: Int,
        deviceInfo: String,
        entries: String,
        entriesList: MutableList<String>,
        tapes: MutableList<String>,
        availableTapesIds: MutableList<String>,
        log: SyncInfo
    ) {
        // An empty string gives no array; the text "[]" gives an array of length zero. In both
        // cases the final request is sent with an empty entries list.
        val arr = if (entries.isNotEmpty()) JSONArray(entries) else null
        val laterEntry =
            if (arr != null && arr.length() >= 1) {
                // The range stops before the last index, which is held back for the final request
                // below.
                for (i in 0 until arr.length() - 1) {
                    val entry = arr.get(i)
                    val formattedEntries =
                        buildEntriesJson(laststamp, entry, deviceInfo, false)
                    val api = SyncApi.getApi(serverUrl)
                    val response = api.sync(
                        token,
                        projectCode,
                        filialId,
                        formattedEntries
                    ).execute()
                    throwIfUnsuccessful(response, log)
                    // only the entry lines of intermediate responses are kept
                    splitResponseLines(response, entriesList, mutableListOf(), mutableListOf())
                }
                arr.get(arr.length() - 1)
            } else {
                ""
            }
        // isLater = true leaves out execute_tape, so only this request carries the full tape and
        // available-id result.
        val formattedEntries = buildEntriesJson(laststamp, laterEntry, deviceInfo, true)
        val api = SyncApi.getApi(serverUrl)
        val response = api.sync(
            token,
            projectCode,
            filialId,
            formattedEntries
        ).execute()
        // Set before the check so the status is logged for both outcomes; throwIfUnsuccessful sets
        // it again on failure.
        log.statusCode = response.code()
        throwIfUnsuccessful(response, log)
        // Request and result sizes come from the raw OkHttp request and response and can be null,
        // for example when the content length is unknown.
        log.bodySizeByte = response.raw().request.body?.contentLength()
        log.resultDataSizeByte = response.raw().body?.contentLength()
        splitResponseLines(response, entriesList, tapes, availableTapesIds)
    }

    /**
     * Sends all entries in one request, placing the entries text into the JSON as it was read from
     * the file, without parsing it.
     */
    private fun sendEntriesCombined(
        serverUrl: String,
        token: String,
        projectCode: String,
        laststamp: String,
        filialId: Int,
        deviceInfo: String,
        entries: String,
        entriesList: MutableList<String>,
        tapes: MutableList<String>,
        availableTapesIds: MutableList<String>,
        log: SyncInfo
    ) {
        // device_info is only added when the value has more than five characters; shorter values
        // are left out.
        val formattedEntries: String =
            if (deviceInfo.isNotEmpty() && deviceInfo.length > 5) {
                "{\"laststamp\":\"$laststamp\",\"entries\": $entries, \"device_info\": \"$deviceInfo\"}"
            } else {
                "{\"laststamp\":\"$laststamp\",\"entries\": $entries}"
            }
        val api = SyncApi.getApi(serverUrl)
        val response = api.sync(
            token,
            projectCode,
            filialId,
            formattedEntries
        ).execute()
        log.statusCode = response.code()
        throwIfUnsuccessful(response, log)
        log.bodySizeByte = response.raw().request.body?.contentLength()
        log.resultDataSizeByte = response.raw().body?.contentLength()
        splitResponseLines(response, entriesList, tapes, availableTapesIds)
    }

    /**
     * Writes each line followed by a newline into the data folder inside the app files directory
     * and returns the file path. An empty list writes nothing and returns null, which doWork
     * treats as no new file for that kind.
     */
    private fun writeLinesToFile(fileName: String, lines: List<String>): String? {
        if (lines.isEmpty()) {
            return null
        }
        val folder = File(appContext.filesDir, "data")
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val file = File(folder, fileName)
        // An older file of the same name is deleted first, so the content always belongs to the
        // latest run.
        if (file.exists() && file.isFile) {
            file.delete()
        }
        file.createNewFile()

        val writer = FileWriter(file)
        lines.forEach {
            writer.append(it)
            writer.append("\n")
        }
        writer.flush()
        writer.close()
        return file.path
    }

    /**
     * Builds the body for one entry, wrapping it in an array. With deviceInfo "abc" (three
     * characters) the body is {"laststamp":"..","entries": [e],"execute_tape": "N"} for an
     * intermediate entry; with a longer deviceInfo the device_info field comes before the
     * execute_tape field.
     */
    private fun buildEntriesJson(
        laststamp: String,
        entry: Any,
        deviceInfo: String,
        isLater: Boolean
    ): String {
        val deviceInfoField = if (deviceInfo.isNotEmpty() && deviceInfo.length > 5) {
            "\"device_info\": \"$deviceInfo\""
        } else {
            ""
        }
        // The leading comma lets this piece follow either the entries array or the device_info
        // field.
        val executeTapesValues = if (isLater) "" else ",\"execute_tape\": \"N\""
        val json: String
        if (deviceInfo.isNotEmpty() && deviceInfo.length > 5) {
            json =
                "{\"laststamp\":\"${laststamp}\",\"entries\": [${entry}], $deviceInfoField$executeTapesValues}"
        } else {
            json =
                "{\"laststamp\":\"${laststamp}\",\"entries\": [${entry}]$executeTapesValues}"
        }
        return json
    }

    /**
     * Turns a non-success HTTP response into an exception whose message is the error body, after
     * saving the status code in the log; the catch in doWork then builds the failure result.
     */
    @Throws(Exception::class)
    private fun throwIfUnsuccessful(
        result: Response<String?>,
        log: SyncInfo,
    ) {
        if (!result.isSuccessful) {
            log.statusCode = result.code()
            throw Exception(result.errorBody()?.string() ?: "Result is null object")
        }
    }

    /**
     * Sorts the lines of a response body into the caller's lists. Lines starting with "E" or "S"
     * are entries, lines starting with "TA#" are available tape ids, and every other line,
     * including an empty one, counts as a tape line.
     */
    @Throws(Exception::class)
    private fun splitResponseLines(
        result: Response<String?>,
        entriesList: MutableList<String>,
        tapes: MutableList<String>,
        availableTapesIds: MutableList<String>
    ) {
        // A null body gives an empty list here; a non-null body always yields at least one line,
        // even when it is empty text.
        val lines = result.body()?.split("\n") ?: emptyList()
        if (lines.isEmpty()) {
            // Cancels the notification before throwing; the catch in doWork cancels it again.
            notificationManager.cancel(notificationId)
            throw Exception("the line of Result is empty")
        }

        for (line in lines) {
            when {
                line.startsWith("E") || line.startsWith("S") -> entriesList.add(line)
                line.startsWith("TA#") -> availableTapesIds.add(line)
                else -> tapes.add(line)
            }
        }
    }

    /**
     * Posts the sync progress notification, using the app icon as both the small and the large
     * icon.
     */
    private fun showSyncNotification() {
        // Notification channels exist from API 26 on; creating a channel that already exists
        // leaves it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelId, importance)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(applicationContext, channelId)
        val contentTitle = appContext.getString(R.string.sync_title)
        val contentText = appContext.getString(R.string.sync_information)
        val picture = BitmapFactory.decodeResource(appContext.resources, appContext.applicationInfo.icon)

        builder.setContentTitle(contentTitle)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))

        builder.setSmallIcon(appContext.applicationInfo.icon)
            .setLargeIcon(picture)

        val notification = builder.build()
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Returns the lines of the locally saved available-ids file, or an empty list when the path is
     * empty, the file is missing or reading fails.
     */
    private fun readAvailableIdsFile(availableTapesFilePath: String): List<String> {
        return try {
            if (availableTapesFilePath.isEmpty()) {
                return emptyList()
            }
            Log.d("debug", availableTapesFilePath)
            val file = File(availableTapesFilePath)
            if (file.exists()) {
                file.readText().split("\n")
            } else {
                return emptyList()
            }
        } catch (e: Exception) {
            Log.e("error", e.toString())
            emptyList()
        }
    }

    /**
     * Returns the whole entries file as one JSON text, or "[]" when there is no path or no file;
     * read errors are not caught here and reach the catch in doWork.
     */
    private fun readEntriesFile(entriesFilePath: String): String {
        if (entriesFilePath.isEmpty()) {
            return "[]"
        }
        Log.d("debug", entriesFilePath)
        val file = File(entriesFilePath)
        return if (file.exists()) {
            file.readText()
        } else "[]"
    }

    /**
     * Records the message in the log and tries to save it; an error while saving is ignored so the
     * failure result is still returned. The three output keys match those onWorkInfo reads for
     * onFailure.
     */
    private fun buildFailure(log: SyncInfo, msg: String, detail: String = "", httpCode: String = ""): Result {
        try {
            log.errorMessage = msg
            SyncStorage.getStorage(AutoSyncDatabase.getInstance(appContext)).saveLog(log.toLog())
        } catch (e: Exception) {
        }
        return Result.failure(
            Data.Builder()
                .putString("ERROR_MESSAGE", msg)
                .putString("ERROR_DETAIL", detail)
                .putString("ERROR_HTTP_CODE", httpCode)
                .build()
        )
    }

    /**
     * Queues the sync and relays its final state to the caller's callbacks.
     */
    companion object {
        fun enqueue(
            context: Context,
            serverId: String,
            serverUrl: String,
            token: String,
            projectCode: String,
            filialId: Int,
            lastStamp: String,
            deviceInfo: String = "",
            fromSchedule: Boolean = false,
            entriesFilePath: String? = null,
            onFailure: ((String, String, String) -> Unit)? = null,
            onSuccess: ((FilialSyncInfo) -> Unit)? = null
        ) {
            // The connected-network requirement is set only for scheduled runs; manual runs are
            // queued without constraints.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // These keys must match those doWork reads; FILIAL_ID is passed as an Int here but
            // returned as a String in the output.
            val inputData = Data.Builder()
                .putString("SERVER_ID", serverId)
                .putString("SERVER_URL", serverUrl)
                .putString("DEVICE_INFO", deviceInfo)
                .putString("TOKEN", token)
                .putString("PROJECT_CODE", projectCode)
                .putString("LASTSTAMP", lastStamp)
                .putInt("FILIAL_ID", filialId)
                .putBoolean("FROM_SCHEDULE", fromSchedule)
                .putLong("JOB_REQUEST_TIME", System.currentTimeMillis())
                .putString("ENTRIES_FILE_PATH", entriesFilePath ?: "")
                .build()

            // One-time work; repeated syncs come from calling enqueue again.
            val builder = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setInputData(inputData)

            if (fromSchedule) {
                builder.setConstraints(constraints)
            }
            val workRequest = builder.build()
            Log.d(
                "debug",
                "=========================Worker enqueueUniquePeriodicWork===================="
            )
            // The unique name is per server and filial. With KEEP, a new request is dropped while
            // work under that name is still pending or running, so the callbacks follow the work
            // under that name, and stop following it once it has finished.
            val uniqueName = "${serverId}#${filialId}_sync"
            // If work under the same name is still queued or running, this request is dropped, and
            // the observer below follows that earlier work instead.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    uniqueName,
                    ExistingWorkPolicy.KEEP,
                    workRequest
                )
            val workInfos = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWorkLiveData(uniqueName)
            // observeForever is not tied to a lifecycle, so the observer removes itself once the
            // work has finished.
            workInfos.observeForever(object : Observer<List<WorkInfo>> {
                override fun onChanged(value: List<WorkInfo>) {
                    // Only the first WorkInfo under the unique name is used.
                    val workInfo = value.firstOrNull()
                    onWorkInfo(onFailure, onSuccess, workInfo)
                    if (workInfo?.state?.isFinished == true) workInfos.removeObserver(this)
                }
            })
        }

        /**
         * Maps a FAILED state to onFailure with the three error fields and a SUCCEEDED state to
         * onSuccess with a FilialSyncInfo; other states call neither callback. Missing strings
         * become empty, and a missing FILIAL_ID becomes -1.
         */
        private fun onWorkInfo(
            onFailure: ((String, String, String) -> Unit)?,
            onSuccess: ((FilialSyncInfo) -> Unit)?,
            workInfo: WorkInfo?
        ) {
            if (workInfo != null) {
                if (workInfo.state == WorkInfo.State.FAILED) {
                    onFailure?.invoke(
                        workInfo.outputData.getString("ERROR_MESSAGE") ?: "",
                        workInfo.outputData.getString("ERROR_DETAIL") ?: "",
                        workInfo.outputData.getString("ERROR_HTTP_CODE") ?: "",
                    )
                }
                if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                    val tapeFilePath =
                        workInfo.outputData.getString("TAPE_FILE_PATH") ?: ""
                    val entryFilePath =
                        workInfo.outputData.getString("ENTRY_FILE_PATH") ?: ""
                    val extraSyncTapeFilePath =
                        workInfo.outputData.getString("EXTRA_SYNC_TAPE_FILE_PATH") ?: ""
                    val availableIdsFilePath =
                        workInfo.outputData.getString("AVAILABLE_IDS_FILE_PATH") ?: ""
                    onSuccess?.invoke(
                        FilialSyncInfo(
                            serverId = workInfo.outputData.getString("SERVER_ID") ?: "",
                            filialId = workInfo.outputData.getString("FILIAL_ID")
                                ?.toInt() ?: -1,
                            tapeFilePath = tapeFilePath,
                            entryFilePath = entryFilePath,
                            autoSyncLogId = workInfo.outputData.getString("AUTO_SYNC_LOG_ID")
                                ?: "",
                            extraTapeFilePath = extraSyncTapeFilePath,
                            availableIdsFilePath = availableIdsFilePath
                        )
                    )
                }
            }
        }
    }
}
