/*
 * Broadcast receiver bound to one MainActivity. It maps the three rate-us action strings sent from
 * AppPrefsUtil to MainActivity callbacks and records in the preferences whether the rating was put
 * off. Other actions are ignored.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennenia.soundmeter.activity.MainActivity;

import common.AppPrefsUtil;

/**
 * Hands the rate-us dialog's answers to MainActivity. RATE_US_CANCELED stays true only while the
 * user has put the rating off.
 */
public class RateUsReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    public RateUsReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("broadcast_rate_us_rated_clicked".equals(action)) {
            setCanceled(context, false);
            activity.onRateUsPressed();
        } else if ("broadcast_rate_us_cancel_clicked".equals(action)) {
            setCanceled(context, true);
            // The flag is written before showRateUs runs, and apply makes it readable from the
            // preferences at once.
            activity.showRateUs();
        } else if ("broadcast_rate_us_low_rate_clicked".equals(action)) {
            setCanceled(context, false);
            activity.onLowRatePressed();
        }
    }

    private static void setCanceled(Context context, boolean canceled) {
        AppPrefsUtil.getPreferences(context).edit().putBoolean("RATE_US_CANCELED", canceled).apply();
    }
}
