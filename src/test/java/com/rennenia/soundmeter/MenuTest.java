/*
 * Covers MainActivity's side menu and what its entries do, the about dialog, the rate-us prompt
 * with the back button, the interstitial on the play button and recreation after a configuration
 * change. Entries are found by item id in the activity's menu adapter and opened through
 * TestApp.menu. Each outcome is read from the started intent, the latest dialog, a preference or a
 * view. Drawer animations run through TestApp.frames; other app time passes through pass() or the
 * main looper.
 */
package com.rennenia.soundmeter;

import static com.rennenia.soundmeter.TestApp.field;
import static com.rennenia.soundmeter.TestApp.menu;
import static com.rennenia.soundmeter.TestApp.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.rennenia.soundmeter.activity.MainActivity;
import com.rennenia.soundmeter.activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.meter.CalibrationDialog;
import common.AppPrefsUtil;
import gameservices.GameHelper;
import sidemenu.MenuAdapter;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void setUp() {
        TestApp.reset();
        // Calibration is off and a steady tone is on, so every test starts on a plain measuring
        // screen.
        prefs().edit().putBoolean("don't show calibration", true).commit();
        Microphone.play(Microphone.tone(3277));
    }

    private static SharedPreferences prefs() {
        return AppPrefsUtil.getPreferences(TestApp.app());
    }

    private static MainActivity measuring() {
        MainActivity activity = TestApp.launch(true).get();
        TestApp.passConsent(activity);
        return activity;
    }

    private static boolean hasEntry(MainActivity activity, int id) {
        // Searches by item id rather than position, so entries that appear or leave do not shift
        // the check.
        MenuAdapter adapter = field(activity, "menuAdapter");
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void menuOpensAndItsEntriesAct() {
        MainActivity activity = measuring();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.imageDropdown).performClick();
        // The drawer animates open, so its state is read only after frames have run.
        TestApp.frames(drawer, 500);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals("the banner hides while the menu is open", View.INVISIBLE, activity.findViewById(R.id.banner_container).getVisibility());
        for (int id : new int[]{995, 1000, 1050, 1060, 1200, 1300, 1400}) {
            assertTrue("entry " + id, hasEntry(activity, id));
        }
        // Entry 1100 must be missing from this menu, while the seven above are present.
        assertFalse(hasEntry(activity, 1100));

        menu(activity, 1000);
        // Opening settings also closes the drawer, which is checked once its animation has run.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TestApp.frames(drawer, 500);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        menu(activity, 1050);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CalibrationDialog);
        menu(activity, 1060);
        // The data string is compared exactly, so any change to this entry's target fails here.
        assertEquals("vnd.youtube:kURiu6fehGA", shadowOf(activity).getNextStartedActivity().getDataString());
        menu(activity, 1300);
        // Entry 1300 opens a list dialog with four choices.
        assertEquals(4, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());

        // With activity checking on, a start that no activity resolves throws, which makes entry
        // 1200 show the store_missing message.
        shadowOf(TestApp.app()).checkActivities(true);
        menu(activity, 1200);
        assertEquals(activity.getString(R.string.store_missing),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aboutDialog() {
        MainActivity activity = measuring();
        menu(activity, 1400);
        Dialog about = ShadowDialog.getLatestDialog();
        String version = ((TextView) about.findViewById(R.id.about_dialog_text)).getText().toString();
        assertEquals(activity.getString(R.string.app_version) + " 1.0.1{0.0}", version);

        about.findViewById(R.id.about_btn_send_feedback).performClick();
        // The started intent carries the email intent in EXTRA_INTENT, and the email text names
        // the app.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App: " + activity.getString(R.string.app_name)));

        View consent = about.findViewById(R.id.about_btn_permits);
        assertEquals(View.VISIBLE, consent.getVisibility());
        // The consent button signs in when signed out and reopens the form when signed in, so it
        // is pressed twice to cover both states.
        consent.performClick();
        assertFalse(about.isShowing());
        assertTrue("not signed in: signs in", GameHelper.signedIn);

        menu(activity, 1400);
        ShadowDialog.getLatestDialog().findViewById(R.id.about_btn_permits).performClick();
        // The reopened form shows the loader until it returns after 300 ms.
        assertEquals("signed in: the consent form reopens", View.VISIBLE, activity.findViewById(R.id.main_progress).getVisibility());
        pass(300);
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress).getVisibility());
    }

    @Test
    public void backAndRateUs() {
        // The first start is set 21 hours back, past the 20 hours the check needs, with "Feat" at
        // 64 as this test requires.
        prefs().edit().putInt("Feat", 64).putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis() - 21 * 3600_000L).commit();
        MainActivity activity = measuring();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("rate-us is due 20 hours after the first start", rate.isShowing());
        assertTrue(prefs().getBoolean("RATE_US_SHOWN", false));

        // The neutral answer records a cancel and adds entry 1500 to the menu. The positive answer
        // in the feedback dialog below clears the flag and removes the entry again.
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        pass(100);
        assertTrue(prefs().getBoolean("RATE_US_CANCELED", false));
        assertTrue(hasEntry(activity, 1500));
        activity.showFeedbackDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(100);
        assertFalse(prefs().getBoolean("RATE_US_CANCELED", true));
        assertFalse(hasEntry(activity, 1500));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.imageDropdown).performClick();
        TestApp.frames(drawer, 500);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Back first closes an open drawer, then shows the press-again toast, and only the third
        // press finishes the activity.
        activity.onBackPressed();
        TestApp.frames(drawer, 500);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialRotationAndUpdates() {
        MainActivity activity = measuring();
        // The update check stores its time under "a4uUptime" during startup.
        assertTrue("the update check ran", prefs().getLong("a4uUptime", 0) > 0);

        activity.findViewById(R.id.playPause).performClick();
        // The first play press shows the loader for the interstitial and records its time; ten
        // seconds of looper time let it close.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_progress).getVisibility());
        long shown = prefs().getLong("inter_button_last_show_time", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress).getVisibility());
        activity.findViewById(R.id.playPause).performClick();
        // A second press within 180 s keeps the recorded time and shows no loader.
        assertEquals("once per 180 s", shown, prefs().getLong("inter_button_last_show_time", 0));
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress).getVisibility());

        View before = activity.findViewById(R.id.main_tv_db);
        // The activity rebuilds its views itself, so the level view is a new instance that the
        // meter must fill again.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        ViewGroup banner = activity.findViewById(R.id.banner_container);
        int ads = banner.getChildCount();
        TextView level = activity.findViewById(R.id.main_tv_db);
        assertNotSame(before, level);
        // Emptied so that only a later write by the meter can make it non-empty.
        level.setText("");
        pass(2100);
        assertNotEquals("", level.getText().toString());
        // The banner must not have fewer children after the ad reload that follows 2 s after
        // recreation.
        assertTrue("ads reloaded 2 s later", banner.getChildCount() >= ads);
    }
}
