/*
 * Boots the app under Robolectric with a test WorkManager and the launcher activity, and lets
 * tests call its method channels as Dart would. start must run before dart and call. Each call
 * waits until the main looper is idle, and Reply records whichever of the three answers the
 * handler gave.
 */
package uz.greenwhite.smartup5x_pharm

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Starts the app as Android does (Robolectric creates SmartupApp from the manifest) and talks to it as the Dart side. */
object AppHarness {
    /** The one host step Robolectric skips (WorkManager's startup initializer), then the launcher activity. */
    fun start(): ActivityController<MainActivity> {
        // Uses a synchronous executor, so due work runs on the calling thread. This must happen
        // before the activity starts so that the app's initializer finds WorkManager ready.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun dart(controller: ActivityController<MainActivity>): DartExecutor =
        controller.get().flutterEngine.dartExecutor

    /** Sends a method call from the Dart side and returns its reply once the main looper is idle. */
    fun call(dart: DartExecutor, channel: String, method: String, args: Any? = null): Reply {
        val reply = Reply()
        // The handler answers into reply. A handler that answers later, off the main looper, can
        // leave answered false here.
        dart.invokeMethod(channel, method, args, reply)
        ShadowLooper.idleMainLooper()
        return reply
    }

    /**
     * Keeps only the last answer. answered separates a missing reply from a success whose value is
     * null.
     */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false
        var answered = false

        override fun success(result: Any?) {
            value = result
            answered = true
        }

        /**
         * errorDetails is not kept.
         */
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            answered = true
        }

        override fun notImplemented() {
            notImplemented = true
            answered = true
        }
    }
}
