/*
 * Forwards native change events to Dart over one method channel. Attaching to the engine creates
 * the channel, installs a MethodCallHandler, and registers this object as a listener on the ref
 * table DAO and on the sync registry. Detaching reverses each of those steps. Each sync info event
 * is sent as "has_auto_sync" and each ref table change as "ref_dao", carrying the event's
 * arguments map and posted to the main looper. The channel field is the shared state: events that
 * arrive while it is null are ignored, and setup must run before teardown because teardown
 * dereferences it with !!.
 */
package autosync

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import app.sync2.RefTable
import reftable.RefTableListener
import syncevents.SyncListener
import syncevents.SyncRegistry
import app.sync2.SyncInfo
import uz.greenwhite.auto_sync.ref.AutoSyncDatabase

class AutoSyncPlugin : FlutterPlugin, RefTableListener, SyncListener {

    private var channel: MethodChannel? = null

    /**
     * Dereferences the channel with !!, so it may only run while a channel is set; it is reached
     * only from tasks posted by onSyncInfo.
     */
    private fun sendHasAutoSync(arguments: Map<String, Int>) {
        channel!!.invokeMethod("has_auto_sync", arguments)
    }

    /**
     * Dereferences the channel with !!, like sendHasAutoSync; it is reached only from the task
     * posted by onRefTableChanged.
     */
    private fun sendRefDao(arguments: Map<String, Any>) {
        channel!!.invokeMethod("ref_dao", arguments)
    }

    private fun setupChannel(binaryMessenger: BinaryMessenger, context: Context) {
        channel = MethodChannel(
            binaryMessenger,
            "uz.greenwhite.auto_sync_channel"
        )
        channel!!.setMethodCallHandler(MethodCallHandler(context))
        // Listeners are registered after the handler is set, so any event forwarded to Dart goes
        // through a channel that already answers Dart calls.
        AutoSyncDatabase.getInstance(context)
            .refTableDao.addListener(this)
        SyncRegistry.instance.addListener(this)
    }

    private fun teardownChannel(context: Context) {
        // Clear the handler before dropping the channel so Dart calls no longer reach
        // MethodCallHandler.
        channel!!.setMethodCallHandler(null)
        channel = null
        // Unregisters from the same DAO singleton and registry that setupChannel registered with,
        // so no further events reach this plugin.
        AutoSyncDatabase.getInstance(context)
            .refTableDao.removeListener(this)
        SyncRegistry.instance.removeListener(this)
    }

    override fun onSyncInfo(syncInfo: SyncInfo) {
        if (channel != null) {
            // The arguments map is read before posting, so the posted task sends the values
            // captured at the time of the event.
            val arguments = syncInfo.arguments
            // Posting to the main looper makes invokeMethod run on the main thread, whatever
            // thread delivered the event.
            Handler(Looper.getMainLooper()).post {
                sendHasAutoSync(arguments)
            }
        }
    }

    override fun onRefTableChanged(value: RefTable) {
        println("RefTable is change " + value.tableName)
        if (channel != null) {
            val arguments = value.arguments
            Handler(Looper.getMainLooper()).post { sendRefDao(arguments) }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val binaryMessenger = binding.binaryMessenger
        val context = binding.applicationContext
        setupChannel(binaryMessenger, context)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        teardownChannel(context)
    }

}
