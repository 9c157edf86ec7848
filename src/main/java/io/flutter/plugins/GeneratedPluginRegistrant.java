/*
 * Registers plugins with a Flutter engine, each in its own try block, so a plugin that fails to
 * construct or attach is logged and the others are still added.
 */
package io.flutter.plugins;

import android.util.Log;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/** Adds the app's three plugins to the engine. */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new autosync.AutoSyncPlugin());
    } catch (Exception e) {
      // The exception is logged and not rethrown, so the next plugin is still tried.
      Log.e(TAG, "Could not add autosync.AutoSyncPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new tracking.GpsTrackingPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Could not add tracking.GpsTrackingPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new scanner.ScannerFlutterPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Could not add scanner.ScannerFlutterPlugin", e);
    }
  }
}
