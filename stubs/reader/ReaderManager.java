// Stand-in for the barcode-scanner device SDK's ReaderManager (a device, not served by any
// registry): holds the device state the plugin sets. The device's model and broadcast action are
// its own settings (static fields). present(...) is the host-side hook that puts a barcode in
// front of the device: while active and scanning, in output mode 2, the device sends it as an
// implicit broadcast with the broadcast action and extra "data".
package reader;

import android.content.Context;
import android.content.Intent;

public class ReaderManager {
    public static String scannerModel = "SCANNER-1";
    public static int scannerType = 1;
    public static String broadcastAction = "com.scanner.broadcast";

    private static ReaderManager instance;

    private boolean soundOn = true;
    private boolean active = true;
    private boolean enableScankey = false;
    private int scanMode = 0;
    private int outPutMode = 0;
    private int endCharMode = 0;
    private boolean scanning = false;

    public static String getScannerModel() {
        return scannerModel;
    }

    public static int getScannerType() {
        return scannerType;
    }

    public static synchronized ReaderManager getInstance() {
        if (instance == null) {
            instance = new ReaderManager();
        }
        return instance;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public void turnOnorOffSound(boolean on) {
        soundOn = on;
    }

    public boolean isActive() {
        return active;
    }

    public boolean setActive(boolean active) {
        this.active = active;
        return true;
    }

    public boolean isEnableScankey() {
        return enableScankey;
    }

    public void setEnableScankey(boolean enable) {
        enableScankey = enable;
    }

    public void setScanMode(int mode) {
        scanMode = mode;
    }

    public int getOutPutMode() {
        return outPutMode;
    }

    public void setOutPutMode(int mode) {
        outPutMode = mode;
    }

    public void setEndCharMode(int mode) {
        endCharMode = mode;
    }

    public boolean beginScanAndDecode() {
        scanning = true;
        return true;
    }

    public boolean stopScanAndDecode() {
        scanning = false;
        return true;
    }

    public void release() {
        scanning = false;
        active = false;
    }

    /** Host-side hook: the barcode is put in front of the device. */
    public static synchronized void present(Context context, String barcode) {
        ReaderManager device = instance;
        if (device != null && device.active && device.scanning && device.outPutMode == 2) {
            context.sendBroadcast(new Intent(broadcastAction).putExtra("data", barcode));
        }
    }
}
