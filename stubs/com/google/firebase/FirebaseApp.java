// Stand-in for Firebase's FirebaseApp (the Firebase SDK is not used here): the default app of the
// process, which FirebaseMessaging needs, as with the real SDK.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Reads no options and never gives null, unlike Firebase, which returns null without them.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("initializeApp has not run yet");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
