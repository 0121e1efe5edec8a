/*
 * Process-wide singleton over FirebaseAnalytics, created on the first getInstance call with the
 * application context so no activity is kept alive. sendEvent logs one event named by the
 * category, with action, label and value as its parameters.
 */
package common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's events, each as category, action, label and value, to the analytics service.
 */
public class Analytics {
    private static Analytics instance;
    private final FirebaseAnalytics service;

    private Analytics(Context context) {
        service = FirebaseAnalytics.getInstance(context);
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    public void sendEvent(String category, String action, String label, long value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        params.putLong("value", value);
        service.logEvent(category, params);
    }
}
