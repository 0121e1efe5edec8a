/*
 * Drives MainActivity's calibration dialog against a steady microphone tone, setting the offset in
 * two ways: stepping it by hand with the up and down buttons, and measuring it against a reference
 * level. Each test launches with the permission and passes the consent step, which brings up the
 * first-run dialog. It then checks the dialog's texts, the "calibration" preference and the level
 * on the main screen. App time moves only through pass(), so every level read follows one.
 */
package com.rennenia.soundmeter;

import static com.rennenia.soundmeter.TestApp.field;
import static com.rennenia.soundmeter.TestApp.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.rennenia.soundmeter.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.meter.CalibrationDialog;
import common.AppPrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    @Before
    public void setUp() {
        // Each test starts from fresh state. The tone set next is what the meter hears from launch
        // on; MeasuringTest derives about 72 dB for this peak.
        TestApp.reset();
        Microphone.play(Microphone.tone(3277));
    }

    private static CalibrationDialog shownDialog(MainActivity activity) {
        TestApp.passConsent(activity);
        // The cast throws a ClassCastException if the newest dialog is anything else, so this also
        // proves that calibration is what appeared after consent.
        CalibrationDialog dialog = (CalibrationDialog) ShadowDialog.getLatestDialog();
        assertTrue("offered on the first run", dialog.isShowing());
        return dialog;
    }

    private static String text(CalibrationDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(CalibrationDialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void adjustedOffsetIsSavedAndApplied() {
        MainActivity activity = TestApp.launch(true).get();
        CalibrationDialog dialog = shownDialog(activity);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel_button).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.clear_button).getVisibility());
        // Lets the meter show an uncalibrated level, which is compared with the level after
        // saving.
        pass(1500);
        int before = Integer.parseInt(((TextView) activity.findViewById(R.id.main_tv_db)).getText().toString());

        click(dialog, R.id.start_button);
        // From 0, 45 steps down would reach -45, but the display stops at 40 with a minus sign, so
        // the offset is held at -40.
        for (int i = 0; i < 45; i++) {
            click(dialog, R.id.down_button);
        }
        assertEquals(" - ", text(dialog, R.id.sign_text));
        assertEquals(" 40 ", text(dialog, R.id.offset_text));
        // 43 steps up from the held -40 give +3. Without the hold they would give -2, and the sign
        // check below would fail.
        for (int i = 0; i < 43; i++) {
            click(dialog, R.id.up_button);
        }
        assertEquals(" + ", text(dialog, R.id.sign_text));
        assertEquals(" 3 ", text(dialog, R.id.offset_text));
        pass(300);
        assertTrue(text(dialog, R.id.level_text).endsWith("dB"));

        click(dialog, R.id.confirm_button);
        assertEquals(3, AppPrefsUtil.getPreferences(activity).getInt("calibration", 0));
        pass(600);
        int after = Integer.parseInt(((TextView) activity.findViewById(R.id.main_tv_db)).getText().toString());
        // An offset of 3 should raise the whole-number level by 3; the range 2 to 4 absorbs
        // rounding on both readings.
        assertTrue(before + " then " + after, after >= before + 2 && after <= before + 4);

        activity.showCalibrationDialog(false);
        CalibrationDialog fromMenu = field(activity, "calibrationDialog");
        assertEquals(View.GONE, fromMenu.findViewById(R.id.cancel_button).getVisibility());
        click(fromMenu, R.id.clear_button);
        // With 3 as the default, this passes only if clearing wrote 0, not if the key were simply
        // left out.
        assertEquals(0, AppPrefsUtil.getPreferences(activity).getInt("calibration", 3));
        assertEquals(View.GONE, fromMenu.findViewById(R.id.clear_button).getVisibility());
        assertEquals(activity.getString(R.string.calibration_cleared),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
    }

    @Test
    public void measuredOffsetIsClampedAndSurvivesRotation() {
        MainActivity activity = TestApp.launch(true).get();
        CalibrationDialog dialog = shownDialog(activity);
        click(dialog, R.id.result_button);
        click(dialog, R.id.restart_button);
        pass(4200);
        // 25 dB minus a mean of about 72 dB is below -40.
        assertEquals(activity.getString(R.string.mic_calibrated), text(dialog, R.id.result_text));
        // The second slot of the saved state is the offset, held at -40 as it is for manual steps.
        assertEquals(-40, dialog.saveState()[1]);

        // Passing the same configuration exercises only the recreation of the dialog, not a new
        // orientation.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        pass(100);
        CalibrationDialog restored = field(activity, "calibrationDialog");
        assertNotSame(dialog, restored);
        assertTrue(restored.isShowing());
        // The restored dialog keeps 2 in its first slot and the held offset in its second, and
        // confirming it saves that offset.
        assertEquals(2, restored.saveState()[0]);
        assertEquals(-40, restored.saveState()[1]);

        click(restored, R.id.confirm_button);
        assertEquals(-40, AppPrefsUtil.getPreferences(activity).getInt("calibration", 0));
    }
}
