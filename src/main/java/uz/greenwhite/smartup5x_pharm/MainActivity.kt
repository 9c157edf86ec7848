/*
 * Hosts the Flutter UI and, on creation, asks the user to exempt the app from battery optimization
 * if it is not already exempt. It registers itself as a listener for the "last_filial_id"
 * preference in the shared Room database. Each save of that key sends the push token for the
 * entry's server. It also registers an activity-result launcher whose callback runs the battery
 * check again and clears the shared prompt flag.
 */
package uz.greenwhite.smartup5x_pharm

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import battery.BatteryOptimizer
import io.flutter.embedding.android.FlutterFragmentActivity
import pref.PrefEntry
import pref.PrefListener
import app.push2.PushTokenSender
import support.ActivityContract
import uz.greenwhite.room_plugin.kernel.PluginRoomDatabase

class MainActivity : FlutterFragmentActivity(), PrefListener {

    private lateinit var resultLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The exemption check and request intent exist only from API 23; any exception here, such
        // as no activity handling the intent, is printed and then ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val pm = getSystemService(POWER_SERVICE) as PowerManager
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        resultLauncher = registerForActivityResult(ActivityContract(this)) { result ->
            println("Call: registerForActivity result:$result")
            resetBatteryPrompt()
        }

        PluginRoomDatabase.getDatabase(this).getPrefDao().addListener("last_filial_id", this)
    }

    private fun resetBatteryPrompt(result: Boolean? = false) {
        BatteryOptimizer.check(this)
        batteryPromptShown = false
    }

    override fun onSave(element: PrefEntry) {
        println("Pref.onSave: " + element.key)

        // The saved value is a filial id and the entry's serverId is its server, so each change
        // of this key sends the push token for that server.
        if (element.key == "last_filial_id") {
            PushTokenSender(this, element.serverId).sendPushToken()
        }
    }

    companion object {
        private var batteryPromptShown = false
    }
}
