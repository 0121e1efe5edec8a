/*
 * Checks how stored preferences shape the settings screen and the main screen, and that the
 * over-level alert vibrates only for a loud tone. Preferences are written with commit() before an
 * activity is built, so each screen reads them as it starts. setUp also stores the don't show
 * calibration flag for every test.
 */
package com.rennenia.soundmeter;

import static com.rennenia.soundmeter.TestApp.field;
import static com.rennenia.soundmeter.TestApp.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.rennenia.soundmeter.activity.MainActivity;
import com.rennenia.soundmeter.activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import common.AppPrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        TestApp.reset();
        prefs().edit().putBoolean("don't show calibration", true).commit();
    }

    private static SharedPreferences prefs() {
        // The same preference store the app reads, so values written here reach its screens.
        return AppPrefsUtil.getPreferences(TestApp.app());
    }

    private static PreferenceFragmentCompat openSettings(SettingsActivity activity) {
        // The settings fragment is the one placed in the activity's content container.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return (PreferenceFragmentCompat) fragment;
    }

    private static boolean keepsScreenOn(android.app.Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void settingsScreenFollowsPremiumAndKeepScreenOn() {
        // Stored as an int so the screen's conversion to a string can be checked.
        prefs().edit().putInt("app_theme", 1).commit();
        SettingsActivity free = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(free.getString(R.string.text_settings_title), free.getSupportActionBar().getTitle());
        assertEquals("an int theme is migrated", "1", prefs().getString("app_theme", null));
        PreferenceFragmentCompat fragment = openSettings(free);
        // Without premium, the alarm and chart categories are left out.
        assertNull(fragment.findPreference("alarm_cathegory"));
        assertNull(fragment.findPreference("chart_cathegory"));
        // No keep_screen_on value is stored yet, so this shows its default.
        assertTrue("the stored default keeps the screen on", keepsScreenOn(free));

        TwoStatePreference keepOn = fragment.findPreference("keep_screen_on");
        // Toggling the switch clears the window flag at once and stores false, without restarting
        // the activity.
        keepOn.performClick();
        assertFalse(keepsScreenOn(free));
        assertFalse(prefs().getBoolean("keep_screen_on", true));

        TestApp.ownPremium();
        // The launch comes between ownPremium() and the second settings screen, which then shows
        // the premium entries; the first, free screen stays open for the up test at the end.
        TestApp.launch(true);
        prefs().edit().putString("overlevel_type", "1").commit();
        fragment = openSettings(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertNotNull(fragment.findPreference("chart_length"));
        assertNotNull(fragment.findPreference("overlevel_notif_type"));
        assertNotNull(fragment.findPreference("overlevel_trigger_value"));
        assertNull(fragment.findPreference("overlevel_avg_duration"));
        // callChangeListener runs the preference's change listener without storing the value, so
        // the stored type stays "1" while the listener brings in the averaging duration entry for
        // "2".
        fragment.findPreference("overlevel_type").callChangeListener("2");
        assertNotNull(fragment.findPreference("overlevel_avg_duration"));

        assertTrue(shadowOf(free).clickMenuItem(android.R.id.home));
        assertTrue("up leaves the settings", free.isFinishing());
    }

    @Test
    public void mainScreenAppliesThemeDateAndChartLength() {
        prefs().edit().putString("app_theme", "1").putBoolean("show_datetime", true)
                .putString("chart_length", "600000").putBoolean("keep_screen_on", false).commit();
        // 3277 is a tenth of full scale, about 20 dB under it; the source is installed before
        // launch so the recorder the screen opens reads from it.
        Microphone.play(Microphone.tone(3277));
        MainActivity activity = TestApp.launch(true).get();
        TestApp.passConsent(activity);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.findViewById(R.id.activity_main_view).getBackground()).getColor());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.textview_date).getVisibility());
        assertFalse(keepsScreenOn(activity));
        // 600000 ms is ten minutes, and the grid's first axis label reads 10.
        assertEquals("10", ((String[]) field(activity.findViewById(R.id.main_view_grid), "axisLabels"))[0]);
        assertEquals(20, (int) field(activity.findViewById(R.id.main_chart_view), "bucketSize"));
    }

    private static int alertsFor(int peak) {
        prefs().edit().putString("overlevel_type", "1").putString("overlevel_trigger_value", "50")
                .putString("overlevel_notif_type", "1").commit();
        Microphone.play(Microphone.tone(peak));
        ActivityController<MainActivity> controller = TestApp.launch(true);
        TestApp.passConsent(controller.get());
        // Another 1.5 s of input after measuring starts gives the alert time to fire; the activity
        // is then taken down before the vibrator is read.
        pass(1500);
        controller.pause().stop().destroy();
        Vibrator vibrator = (Vibrator) TestApp.app().getSystemService(Context.VIBRATOR_SERVICE);
        // An alert counts when the last vibration lasted 250 ms.
        return shadowOf(vibrator).getMilliseconds() == 250 ? 1 : 0;
    }

    @Test
    public void overLevelAlertFiresOnlyWhenLoud() {
        assertEquals(1, alertsFor(3277));
        // The vibrator's recorded state is static and would otherwise still show the first call's
        // 250 ms.
        org.robolectric.shadows.ShadowVibrator.reset();
        // A peak of 33 is about 32 dB, under the trigger.
        assertEquals(0, alertsFor(33));
    }
}
