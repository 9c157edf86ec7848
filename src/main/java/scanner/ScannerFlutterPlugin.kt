/*
 * Bridges a Flutter method channel to a barcode reader reached through ReaderManager, and pushes
 * scan results back to Dart. Calls from Dart arrive in onMethodCall, which dispatches to private
 * helpers. Each helper wraps one reader operation in try/catch and answers with a Boolean instead
 * of throwing. initScanner must run first: it creates and configures the reader and registers
 * ScanResultReceiver. Each matching broadcast then flows through the receiver to sendDecodeResult,
 * which calls "onDecode" or "onError" on the channel. broadcastAction is shared in the companion,
 * so setBroadCastActionCode must precede initScanner for the receiver's filter to use it.
 */
package scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import reader.ReaderManager

/** ScannerFlutterPlugin */
class ScannerFlutterPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Application context from the binding, used to register and unregister the receiver; null until
   * onAttachedToEngine runs.
   */
  private var context : Context?= null
  /**
   * Set only by initScanner. Most helpers dereference it with !!, so calling them before
   * initScanner throws NullPointerException, which their catch turns into a false answer.
   */
  private var readerManager: ReaderManager? = null
  private var wasScannerActive = false
  /**
   * Scan key state read by initScanner before it forces the key on.
   */
  private var scanKeyEnabled = false
  /**
   * Refreshed from isSoundOn() by enableBeep and disableBeep before either one changes the sound.
   */
  private var beepEnabled = false

  /**
   * Output mode read from the reader, -1 until it has been read
   */
  private var outputMode = -1;

  /**
   * End character mode; the reader is set to 3 when this differs
   */
  private var endCharMode = 0;

  /**
   * Receiver for scan result broadcasts, default action is: com.scanner.broadcast
   */
  private var receiver :ScanResultReceiver? = null

  /**
   * Only stores the context and opens the channel; the reader is not touched until Dart calls
   * initScanner.
   */
  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(TAG, "[onAttachedToEngine]")
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "protonmobile_scanner")
    channel.setMethodCallHandler(this)
  }

  companion object {
    const val TAG = "ScannerFlutterPlugin"
    /**
     * Null means both the IntentFilter and onReceive fall back to the default action string.
     */
    private var broadcastAction :String? = null
    fun getBroadcastAction() :String? {
      return broadcastAction;
    }
  }

  /**
   * Unregisters the receiver only if initScanner created one. A failure is logged so that the
   * channel handler is still cleared. The reader itself is not released here.
   */
  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    try {
      receiver?.let { context?.unregisterReceiver((it)) }
    } catch (e: Exception) {
      val message = e.message ?: e.localizedMessage ?: ""
      Log.e(TAG, message)
    }
     channel.setMethodCallHandler(null)
  }

  private fun disableBeep() :Boolean {
    Log.d(TAG, "[disableBeep]")
    var result = false
    try {
      // True means the sound is off afterwards, whether or not it had to be switched; false only
      // when a reader call threw.
      beepEnabled = readerManager!!.isSoundOn();
      if (beepEnabled) {
        readerManager?.turnOnorOffSound(false)
        Log.d(TAG, "[disableBeep] readerManager.turnOnorOffSound(false)");
      }
      result = true
    } catch (e: Throwable) {
      Log.d(TAG, "[disableBeep] Failed to disableBeep");
      e.printStackTrace();
    }

    return result;
  }

  private fun disableScanner() :Boolean {
    Log.d(TAG, "[disableScanner]")
    var result = false
    try {
      wasScannerActive = readerManager!!.isActive();
      if (wasScannerActive) {
        readerManager?.setActive(false)
        Log.d(TAG, "[disableScanner] readerManager.SetActive(false)");
      }
      result = true
    } catch (e: Throwable) {
      Log.d(TAG, "[disableScanner] Failed to SetActive(false)");
      e.printStackTrace();
    }
    return result;
  }

  private fun enableBeep() :Boolean {
    Log.d(TAG, "[enableBeep]")
    var result = false
    try {
      beepEnabled = readerManager!!.isSoundOn();
      if (!beepEnabled) {
        readerManager?.turnOnorOffSound(true)
        Log.d(TAG, "[enableBeep] readerManager.turnOnorOffSound(true)");
      }
      result = true
    } catch (e: Throwable) {
      Log.d(TAG, "[enableBeep] Failed to enableBeep");
      e.printStackTrace();
    }

    return result;
  }

  private fun enableScanner() :Boolean {
    Log.d(TAG, "[enableScanner]")
    var result = false
    try {
      // An already active reader short-circuits to true; otherwise the answer is whatever
      // setActive reports.
      if (readerManager!!.isActive() != true) {
        Log.d(TAG, "[enableScanner] readerManager.SetActive(true)");
        result = readerManager?.setActive(true) ?: false;
      } else {
        result = true
      }
    } catch (e: Throwable) {
      Log.d(TAG, "[enableScanner] Failed to initialise Scanner");
      e.printStackTrace();
    }

    
    return result
  }

  private fun initScanner() :Boolean {
    Log.d(TAG, "[_initScanner]")
    var result = false

    try {
      val scannerModel = ReaderManager.getScannerModel()
      // Both null/empty and the literal "unknown" count as no scanner, and initScanner returns
      // this flag. A second call after success returns true without configuring again, because
      // readerManager is already set.
      val modelKnown = (!scannerModel.isNullOrEmpty() && scannerModel != "unknown");
      if (readerManager == null && modelKnown) {
        readerManager = ReaderManager.getInstance()
        Log.d(TAG, "[_initScanner] ReaderManager.getInstance()");
        scanKeyEnabled = readerManager?.isEnableScankey() ?: false
        if (!scanKeyEnabled) {
          readerManager?.setEnableScankey(true)
          Log.d(TAG, "[_initScanner] readerManager.isEnableScankey = true");
        }
        readerManager?.setScanMode(0);
        Log.d(TAG, "[_initScanner] readerManager.scanMode=0");
        // A null mode becomes -1, which differs from 2, so output mode 2 is written.
        outputMode = readerManager?.getOutPutMode() ?: -1;
        if (outputMode != 2) {
          readerManager?.setOutPutMode(2)
          Log.d(TAG, "[_initScanner] readerManager.outPutMode = 2");
        }
        // endCharMode stays 0 in this class, so every first initialisation writes end character
        // mode 3.
        if(endCharMode != 3) {
          readerManager?.setEndCharMode(3)
          Log.d(TAG, "[_initScanner] readerManager.endCharMode = 3");
        }

        receiver = ScanResultReceiver();
        // The action is fixed into the filter here. Changing broadcastAction later alters the
        // check in onReceive but not which broadcasts are delivered.
        val intentFilter = IntentFilter(broadcastAction ?: "com.scanner.broadcast");
        try {
          // A registration failure is only logged; initScanner still returns true and receiver
          // stays assigned.
          val intent = context!!.registerReceiver(receiver, intentFilter);
          Log.d(TAG, "[_initScanner] ScanResultReceiver is registered. Result=" + intent);
        } catch (e: Exception) {
          val message = e.message ?: e.localizedMessage ?: ""
          Log.e(TAG, message);
        }
      }

      Log.d(TAG, "[_initScanner] ScannerModel=" + ReaderManager.getScannerModel());
      Log.d(TAG, "[_initScanner] Scannertype=" + ReaderManager.getScannerType());
      result = modelKnown
    }catch (e: Throwable) {
      Log.d(TAG, "[_initScanner] Failed to initialise Scanner");
      e.printStackTrace();
    }


  return result;
  }

  private fun sendDecodeResult(data :String?) {
    try {
      // If stopping throws, including when readerManager is null, "onDecode" is never sent; Dart
      // instead gets "onError" with the message or the exception's toString.
      readerManager!!.stopScanAndDecode();  // Stop scanning
      channel.invokeMethod("onDecode", data)
    } catch (e: Exception) {
      channel.invokeMethod("onError", e.message ?: e.toString())
    }
  }

  private fun release() {
    Log.d(TAG, "[release]")

    try {
      // readerManager keeps its reference after this call, so a later initScanner treats it as
      // non-null and skips configuration and receiver registration.
      readerManager!!.release()
    } catch (e: Throwable) {
      Log.d(TAG, "[release] Failed to ${e.message}");
      e.printStackTrace();
    }

  }

  private fun stopScanAndDecode() :Boolean {
    Log.d(TAG, "[stopScanAndDecode]")

    var result = false;
    try {
      result = readerManager!!.stopScanAndDecode();
    } catch (e: Throwable) {
      Log.d(TAG, "[stopScanAndDecode] Failed to stopScanAndDecode");
      e.printStackTrace();
    }

    return result;
  }

  private fun beginScanAndDecode() :Boolean {
    Log.d(TAG, "[beginScanAndDecode]")

    var result = false;
    try {
      // Uses a safe call rather than !!, so without initScanner this yields false without
      // throwing.
      result = readerManager?.beginScanAndDecode() ?: false;
    } catch (e: Throwable) {
      Log.d(TAG, "[beginScanAndDecode] Failed to beginScanAndDecode");
      e.printStackTrace();
    }

    return result;
  }


  inner class ScanResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      Log.d(TAG, "[onReceive]");
      // Matches the same action-or-default rule that was used to build the filter.
      if (intent.action == (getBroadcastAction() ?: "com.scanner.broadcast")) {
        try {
          // The scan text comes from the "data" extra; a missing extra arrives as null and is
          // forwarded to Dart as null.
          val message = intent.getStringExtra("data");
          Log.d("ScanTest", "-------ScannerService----------message = " + message)

          sendDecodeResult(message)
        } catch (e: Exception) {
          e.printStackTrace();
          Log.e("ScannerService", e.toString());
        }
      }
    }
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    when (call.method) {

      // Initialise the Scanner
      "initScanner" -> {
        result.success(initScanner())
      }
      // Deinitialise the Scanner
      "release" -> {
        release()
        result.success(null)
      }

      "setBroadCastActionCode" -> {
        // Only a non-empty String is accepted. Anything else leaves the action unchanged and
        // answers false.
        if (call.arguments != null && call.arguments is String && (call.arguments as String).isNotEmpty()){
          broadcastAction = call.arguments as String;
          result.success(true)
        }
        else {
          result.success(false)
        }
      }

      // enable the Scanner
      "enableScanner" -> {
        result.success(enableScanner())
      }
      "disableScanner" -> {
        result.success(disableScanner())
      }
      "enableBeep" -> {
        result.success(enableBeep())
      }
      "disableBeep" -> {
        result.success(disableBeep())
      }

      // request data
      "beginScanAndDeocde" -> {
        // Dart must send exactly "beginScanAndDeocde"; any other spelling falls through to
        // notImplemented.
        result.success(beginScanAndDecode())
      }
      "stopScanAndDecode" -> {
        result.success(stopScanAndDecode())
      }

      else -> {
        // Unknown method names get notImplemented, which the Dart side receives as a
        // MissingPluginException.
        result.notImplemented()
      }
    }
  }


}
