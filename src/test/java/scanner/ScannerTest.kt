/*
 * Starts the app through AppHarness and calls its protonmobile_scanner method channel as Dart
 * would, with a ReaderManager device whose model and broadcast action each test sets. Scans are
 * simulated with ReaderManager.present. The test then reads the onDecode calls sent toward Dart
 * and the scan receivers registered on the application, so the order of the init, enable, begin
 * and stop calls decides what arrives.
 */
package scanner

import android.content.Intent
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import reader.ReaderManager
import uz.greenwhite.smartup5x_pharm.AppHarness

/** Channel `protonmobile_scanner` from the app's start, with the device stand-in (jobs 10, 11). */
@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val device get() = ReaderManager.getInstance()
    private lateinit var dart: DartExecutor

    @Before
    fun freshDeviceAndApp() {
        // Reflection clears the static device singleton and the plugin's stored action, so no
        // state carries over between tests.
        ReaderManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ScannerFlutterPlugin::class.java.getDeclaredField("broadcastAction").apply { isAccessible = true }.set(null, null)
        ReaderManager.scannerModel = "SCANNER-1"
        ReaderManager.broadcastAction = "com.scanner.broadcast"
        // The model and action are set before start, so nothing left from a previous test is read.
        dart = AppHarness.dart(AppHarness.start())
    }

    private fun call(method: String, args: Any? = null) = AppHarness.call(dart, "protonmobile_scanner", method, args)
    /**
     * Each method must answer true; its name serves as the failure message.
     */
    private fun ok(vararg methods: String) = methods.forEach { assertEquals(it, true, call(it).value) }
    private fun receiverActions() = shadowOf(app).registeredReceivers
        .filter { it.broadcastReceiver is ScannerFlutterPlugin.ScanResultReceiver }.map { it.intentFilter.getAction(0) }
    /**
     * Only onDecode calls on this channel count; each argument is the barcode text.
     */
    private fun decoded() = dart.getSent().filter { it.channel == "protonmobile_scanner" && it.call.method == "onDecode" }
        .map { it.call.arguments }
    private fun present(vararg barcodes: String) {
        barcodes.forEach { ReaderManager.present(app, it) }
        // Runs the posted broadcast deliveries so that decodes reach Dart before the assertions.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun twoBarcodesReachTheDartSideAsOnDecode() {
        assertEquals(true, call("setBroadCastActionCode", "com.scanner.broadcast").value)
        ok("initScanner", "enableScanner", "beginScanAndDeocde")
        present("4780001112223", "ABC-42")
        assertEquals(listOf("4780001112223", "ABC-42"), decoded())
        present("not scanning") // the plugin stops scanning on a decode
        assertEquals(2, decoded().size)
    }

    @Test
    fun setBroadCastActionCodeAcceptsOnlyANonEmptyString() {
        assertEquals(true, call("setBroadCastActionCode", "x.scan").value)
        // An empty string, a number and null are each refused.
        for (bad in listOf("", 5, null)) assertEquals(false, call("setBroadCastActionCode", bad).value)
    }

    @Test
    fun initScannerSetsUpAKnownDevice() {
        ok("initScanner")
        assertTrue(device.isEnableScankey)
        assertEquals(2, device.outPutMode)
        assertEquals(listOf("com.scanner.broadcast"), receiverActions())
    }

    @Test
    fun initScannerWithAnUnknownModelFailsWithoutReceiver() {
        ReaderManager.scannerModel = "unknown"
        // An unknown model answers false and registers no receiver, so no scans can arrive.
        assertEquals(false, call("initScanner").value)
        assertEquals(emptyList<String>(), receiverActions())
    }

    @Test
    fun customActionSetBeforeInitIsUsedAndAnotherActionIgnored() {
        ReaderManager.broadcastAction = "x.custom.scan" // the device's own setting
        assertEquals(true, call("setBroadCastActionCode", "x.custom.scan").value)
        ok("initScanner", "enableScanner", "beginScanAndDeocde")
        assertEquals(listOf("x.custom.scan"), receiverActions())
        // A broadcast on the default action isn't decoded, because no receiver listens for it.
        app.sendBroadcast(Intent("com.scanner.broadcast").putExtra("data", "other"))
        present("777")
        assertEquals(listOf("777"), decoded())
    }

    @Test
    fun enableAndDisableScanner() {
        // Each disable answers true, even when the scanner is already disabled.
        ok("initScanner", "beginScanAndDeocde", "disableScanner", "disableScanner")
        assertFalse(device.isActive)
        present("off")
        ok("enableScanner", "enableScanner")
        assertTrue(device.isActive)
        present("on")
        // Only on arrives; off was scanned while the device was inactive.
        assertEquals(listOf("on"), decoded())
    }

    @Test
    fun enableAndDisableBeep() {
        ok("initScanner", "disableBeep", "disableBeep")
        assertFalse(device.isSoundOn)
        ok("enableBeep", "enableBeep")
        assertTrue(device.isSoundOn)
    }

    @Test
    fun beginAndStopScanning() {
        ok("initScanner", "beginScanAndDeocde")
        present("1")
        ok("beginScanAndDeocde", "stopScanAndDecode")
        // The restart after the decode of 1 is ended by stop, so 2 is dropped.
        present("2")
        assertEquals(listOf("1"), decoded())
    }

    @Test
    fun releaseIsAnsweredAndOtherNamesAreNotImplemented() {
        ok("initScanner", "beginScanAndDeocde")
        // release is answered; afterwards scans no longer reach Dart.
        assertTrue(call("release").answered)
        present("released")
        assertEquals(emptyList<Any?>(), decoded())
        // The handled name is beginScanAndDeocde; beginScanAndDecode and scan get notImplemented.
        for (name in listOf("beginScanAndDecode", "scan")) assertTrue(call(name).notImplemented)
    }
}
