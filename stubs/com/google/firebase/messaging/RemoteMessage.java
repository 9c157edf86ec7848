// Stand-in for Firebase Cloud Messaging's RemoteMessage (the Firebase SDK is not used here): a
// push message as the intent extras that deliver it.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The message's data: the String extras. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Keeps every String extra; Firebase leaves out its reserved google. keys.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
