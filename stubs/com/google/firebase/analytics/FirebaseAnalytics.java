// Stand-in for Firebase Analytics (not served here): logs events locally, sends nothing over the network.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Writes the event to the log. */
    public void logEvent(String name, Bundle params) {
        Log.println(Log.INFO, TAG, "logEvent " + name + " " + params);
    }
}
