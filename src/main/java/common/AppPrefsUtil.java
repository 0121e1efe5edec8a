/*
 * Static helpers over the default shared preferences: boolean flags for purchases and settings, a
 * bitmask check for triggers, and a network check. The class also owns one looping background
 * MediaPlayer, shared by startSound and stopSound and guarded by the class lock. It builds the
 * rate-us and settings dialogs, and the rate-us answers go out as broadcasts limited to this app's
 * package. Writes use apply, so the in-memory preferences change at once while the disk write
 * happens later.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.rennenia.soundmeter.R;

import gameservices.GameHelper;

/**
 * The app's state in the default shared preferences (purchases, settings, counters) and the
 * small dialogs and sound that go with it.
 */
public final class AppPrefsUtil {
    /**
     * At most one player exists; null means no sound is playing, and startSound creates one only
     * while this is null.
     */
    private static MediaPlayer player;
    /**
     * The last raw sound id requested; 0 means none, and startSound then does nothing.
     */
    private static int soundConfig;

    private AppPrefsUtil() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isAdFree(Context context) {
        return getPreferences(context).getBoolean("ad_free", false);
    }

    public static void setAdFree(Context context, boolean adFree) {
        // The setters go through apply, so a following read on the same preferences already sees
        // the new value.
        getPreferences(context).edit().putBoolean("ad_free", adFree).apply();
    }

    public static boolean isPremium(Context context) {
        return getPreferences(context).getBoolean("premium", false);
    }

    public static void setPremium(Context context, boolean premium) {
        getPreferences(context).edit().putBoolean("premium", premium).apply();
    }

    public static void setPromo(Context context, boolean promo) {
        getPreferences(context).edit().putBoolean("promo", promo).apply();
    }

    /**
     * True once any product has been bought.
     */
    public static boolean isPurchased(Context context) {
        // Counts the promo flag too, whereas areAdsEnabled ignores it: with only promo set, this
        // returns true while ads stay enabled.
        return isPremium(context) || isAdFree(context) || getPreferences(context).getBoolean("promo", false);
    }

    /**
     * Without ads the screen has no banner to make room for.
     */
    public static boolean isFullscreen(Context context) {
        return !areAdsEnabled(context);
    }

    public static boolean areAdsEnabled(Context context) {
        return !isPremium(context) && !isAdFree(context);
    }

    public static boolean isAnalyticsEnabled(Context context, boolean byDefault) {
        return getPreferences(context).getBoolean("analytics_enabled", byDefault);
    }

    public static boolean isSignedIn(Context context) {
        // Reads GameHelper's static signedIn flag; the context is not consulted.
        return GameHelper.signedIn;
    }

    public static void signIn(Activity activity) {
        GameHelper.signIn(activity);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and having no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showOfflineDialog(Activity activity) {
        new AlertDialog.Builder(activity).setMessage(R.string.offline_message).setPositiveButton(R.string.app_dialog_ok, null).show();
    }

    /**
     * prefKey holds the bits of the conditions that may trigger; until the configuration stores
     * them, every condition does.
     */
    public static boolean shouldTrigger(Context context, String prefKey, int condition) {
        // Example: a stored 0b0101 with condition 0b0100 gives 0b0100, which matches, so the
        // result is true; condition 0b0110 also gives 0b0100, which does not match, so the result
        // is false. A condition of 0 is always true.
        return (getPreferences(context).getInt(prefKey, ~0) & condition) == condition;
    }

    public static void setSoundConfig(int rawSound) {
        soundConfig = rawSound;
    }

    public static boolean isSoundOff(Context context) {
        return getPreferences(context).getBoolean("sound_off", false);
    }

    /**
     * Loops the given raw sound until stopSound; a running sound is left playing.
     */
    public static synchronized void startSound(Context context, int rawSound) {
        // The requested id is stored before the checks, so soundConfig always holds the latest
        // request even when the current sound keeps playing.
        setSoundConfig(rawSound);
        if (player != null || soundConfig == 0) {
            return;
        }
        // The application context keeps the player from holding an activity. create returns null
        // when the sound cannot be prepared, which leaves player null so a later call tries again.
        player = MediaPlayer.create(context.getApplicationContext(), soundConfig);
        if (player != null) {
            player.setLooping(true);
            player.start();
        }
    }

    public static synchronized void stopSound() {
        if (player != null) {
            // release frees the player, and clearing the field lets the next startSound create a
            // new one.
            player.stop();
            player.release();
            player = null;
        }
    }

    private static void openLink(Activity activity, String link) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            showOfflineDialog(activity);
        }
    }

    private static void notifyRateUs(Activity activity, String action) {
        // setPackage limits delivery to receivers in this app, such as RateUsReceiver, which
        // matches these action strings.
        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()));
    }

    /**
     * Rate-us dialog. Each answer is broadcast; five stars opens the store, "not really" writes to
     * the support email.
     */
    public static void showFeedback(final Activity activity, String appName, String promo, final String store, final String email) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.rate_title, appName))
                .setMessage(promo)
                .setPositiveButton(R.string.rate_yes, (dialog, which) -> {
                    // The answer is broadcast first, then the store link opens; if no app can open
                    // it, openLink shows the offline dialog.
                    notifyRateUs(activity, "broadcast_rate_us_rated_clicked");
                    openLink(activity, store);
                })
                .setNeutralButton(R.string.rate_later, (dialog, which) -> notifyRateUs(activity, "broadcast_rate_us_cancel_clicked"))
                .setNegativeButton(R.string.rate_no, (dialog, which) -> {
                    notifyRateUs(activity, "broadcast_rate_us_low_rate_clicked");
                    // The support address is opened as a mailto link.
                    openLink(activity, "mailto:" + email);
                })
                .show();
    }

    public static void showRateDialog(Activity activity, String appName, String moreApps, String rate, String redirect, String share) {
        // Shows the feedback dialog with no message, using the rate link as the store link and the
        // contact_us_email string as the support address.
        showFeedback(activity, appName, null, rate, activity.getString(R.string.contact_us_email));
    }

    /**
     * The brand's links: store, terms, privacy policy and about.
     */
    public static void openSettings(final Activity activity, String brand, String store, String terms, String privacy, String about) {
        // links and names share indexes, so the tapped position which picks the matching link;
        // reordering one array requires reordering the other.
        final String[] links = {store, terms, privacy, about};
        String[] names = {activity.getString(R.string.settings_store), activity.getString(R.string.settings_terms),
                activity.getString(R.string.settings_privacy), activity.getString(R.string.settings_about)};
        new AlertDialog.Builder(activity).setTitle(brand).setItems(names, (dialog, which) -> openLink(activity, links[which])).show();
    }
}
