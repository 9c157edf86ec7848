/*
 * A single Java-static entry point that initialises Firebase with the given context.
 */
package sdk

import android.content.Context
import com.google.firebase.FirebaseApp

object SdkInitializer {
    /**
     * Sets up the default FirebaseApp, which FirebaseMessaging.getInstance() needs.
     */
    @JvmStatic
    fun initialize(context: Context) {
        FirebaseApp.initializeApp(context)
    }
}
