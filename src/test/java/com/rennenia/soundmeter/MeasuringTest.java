/*
 * Checks MainActivity's measuring screen with tones of known loudness played into the microphone.
 * It covers the shown level, the statistics, the chart, the play and pause button, the restart
 * confirmation and the microphone permission request. The setup marks calibration as not to be
 * shown, so no dialog sits over the screen. Levels are read as whole numbers from the main level
 * view after app time has passed through pass().
 */
package com.rennenia.soundmeter;

import static com.rennenia.soundmeter.TestApp.click;
import static com.rennenia.soundmeter.TestApp.field;
import static com.rennenia.soundmeter.TestApp.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rennenia.soundmeter.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.meter.CalibrationDialog;
import common.AppPrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class MeasuringTest {

    @Before
    public void setUp() {
        TestApp.reset();
        // No calibration dialog over the screen.
        AppPrefsUtil.getPreferences(TestApp.app()).edit().putBoolean("don't show calibration", true).commit();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int shownLevel(MainActivity activity) {
        // Throws NumberFormatException while the view still shows a placeholder such as "-".
        return Integer.parseInt(text(activity, R.id.main_tv_db));
    }

    private static int icon(MainActivity activity) {
        // Compares icons by the drawable resource they were created from, which tells the play and
        // pause states apart.
        return shadowOf(((ImageButton) activity.findViewById(R.id.playPause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void toneLevelStatisticsAndChart() {
        // A sine with a peak of 3277 has an rms of 2317: -23 dBFS, shown as 95 - 23 = 72 dB.
        Microphone.play(Microphone.tone(3277));
        MainActivity activity = TestApp.launch(true).get();
        // Before consent nothing is measured, so this statistic shows "-".
        assertEquals("-", text(activity, R.id.textView4));
        // The grid is drawn as soon as the view has its size.
        View grid = activity.findViewById(R.id.main_view_grid);
        Bitmap gridBitmap = field(grid, "gridBitmap");
        assertNotNull(gridBitmap);
        assertEquals(grid.getWidth(), gridBitmap.getWidth());
        TestApp.passConsent(activity);
        pass(2500);
        int quiet = shownLevel(activity);
        // 72 dB is the expected value; the range allows two below it for averaging and rounding.
        assertTrue("level " + quiet, quiet >= 70 && quiet <= 72);
        assertTrue(text(activity, R.id.textView3).endsWith("dB"));
        assertTrue(text(activity, R.id.textView4).endsWith("dB"));
        assertTrue(text(activity, R.id.textView5).endsWith("dB"));
        // After 2.5 s of app time, the counter reads between 00:01 and 00:09.
        assertTrue(text(activity, R.id.textview_counter).matches("00:0[1-9]"));
        assertEquals(activity.getResources().getStringArray(R.array.table_categories)[4], text(activity, R.id.textViewMainCategory));
        assertFalse(TestApp.<ArrayList<?>>field(activity, "chartLayers").isEmpty());

        // 32767 is ten times 3277 in amplitude, which is 20 log10(10) = 20 dB louder. Asking for
        // 18 leaves room for averaging over the 1.5 s pass.
        Microphone.play(Microphone.tone(32767));
        pass(1500);
        assertTrue(shownLevel(activity) >= quiet + 18);
        assertTrue(Integer.parseInt(text(activity, R.id.textView5).replace("dB", "")) >= quiet + 18);
    }

    @Test
    public void playButtonPausesAndOnPauseStops() {
        Microphone.play(Microphone.tone(3277));
        ActivityController<MainActivity> controller = TestApp.launch(true);
        MainActivity activity = controller.get();
        TestApp.consent(activity);
        // Paused and started again before the delayed setup runs: that setup keeps this meter.
        click(activity, R.id.playPause);
        click(activity, R.id.playPause);
        Object meter = field(activity, "meter");
        pass(1500);
        assertEquals(meter, field(activity, "meter"));
        // A single receiver for the rate-us action shows that the quick pause and restart did not
        // register it twice.
        assertEquals(1, shadowOf(TestApp.app()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction("broadcast_rate_us_rated_clicked")).count());
        assertEquals(R.drawable.pause, icon(activity));

        click(activity, R.id.playPause);
        assertTrue((Boolean) field(activity, "paused"));
        assertEquals(R.drawable.play, icon(activity));
        // A lifecycle pause and resume must not undo a pause the user chose.
        controller.pause().resume();
        assertTrue("a user pause survives onResume", (Boolean) field(activity, "stopped"));

        click(activity, R.id.playPause);
        assertFalse((Boolean) field(activity, "stopped"));
        // Without a user pause, onPause stops measuring and onResume starts it again, restoring
        // the pause icon.
        controller.pause();
        assertTrue((Boolean) field(activity, "stopped"));
        controller.resume();
        assertFalse((Boolean) field(activity, "stopped"));
        assertEquals(R.drawable.pause, icon(activity));

        // Restart asks first: no keeps the measurement, yes resets it.
        pass(1000);
        activity.onRestartClicked(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.no_button).performClick();
        // Any measured minimum lies far below 200, while a reset sets it to Double.MAX_VALUE.
        assertTrue((double) field(activity, "minDb") < 200);
        activity.onRestartClicked(null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.yes_button).performClick();
        assertEquals(Double.MAX_VALUE, (double) field(activity, "minDb"), 0);
        assertEquals("00:00", text(activity, R.id.textview_counter));
        assertFalse(confirm.isShowing());
    }

    @Test
    public void microphoneIsAskedForDeniedAndGranted() {
        // Launched without the microphone permission, so passing consent makes the activity
        // request it.
        MainActivity activity = TestApp.launch(false).get();
        TestApp.passConsent(activity);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The same request code, 566, is handed back below, as Android would do for this request.
        assertEquals(566, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(566, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog denied = ShadowDialog.getLatestDialog();
        assertTrue(denied.isShowing());
        assertEquals(activity.getString(R.string.denied_permission_msg), ((TextView) denied.findViewById(android.R.id.message)).getText().toString());
        assertFalse((Boolean) field(activity, "measuring"));

        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Calibration is allowed again here. A calibration dialog after the grant then shows that
        // the granted path both started measuring and offered calibration.
        AppPrefsUtil.getPreferences(activity).edit().putBoolean("don't show calibration", false).commit();
        activity.onRequestPermissionsResult(566, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowDialog.getLatestDialog() instanceof CalibrationDialog);
        assertTrue((Boolean) field(activity, "measuring"));
    }
}
