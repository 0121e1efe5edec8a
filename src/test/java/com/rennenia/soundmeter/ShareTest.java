/*
 * Checks saving and sharing a screenshot of the main screen, and the storage permission path.
 * Native graphics mode draws a real bitmap, so the saved file can be checked as JPEG. setUp owns
 * premium because without it the save button is hidden, as PremiumTest shows.
 */
package com.rennenia.soundmeter;

import static com.rennenia.soundmeter.TestApp.pass;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.rennenia.soundmeter.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.meter.RecordingResultDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    @Before
    public void setUp() {
        TestApp.reset();
        TestApp.ownPremium();
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void screenshotIsSavedPreviewedAndShared() throws Exception {
        Microphone.play(Microphone.tone(3277));
        MainActivity activity = TestApp.launch(true).get();
        pass(1500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_button_save).getVisibility());

        // Saving first asks for a document through the system picker, titled with the app name.
        activity.findViewById(R.id.main_button_save).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        String name = request.getStringExtra(Intent.EXTRA_TITLE);
        assertTrue(name, name.startsWith(activity.getString(R.string.app_name) + "_") && name.endsWith(".jpg"));

        // The picker's answer is given by hand: a temporary file's Uri returned with RESULT_OK,
        // and the screen writes the JPEG into that file.
        File document = File.createTempFile("shot", ".jpg");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        RecordingResultDialog dialog = null;
        // Polls for up to 40 steps of 100 ms until the newest dialog is the result dialog with its
        // preview shown; the && keeps the cast in dialog() from running on any other dialog.
        for (int i = 0; i < 40 && !(ShadowDialog.getLatestDialog() instanceof RecordingResultDialog
                && dialog(activity).findViewById(R.id.preview_container).getVisibility() == View.VISIBLE); i++) {
            pass(100);
        }
        dialog = dialog(activity);
        assertEquals(activity.getString(R.string.recording_saved_title), text(dialog, R.id.recording_title_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.preview_image).getVisibility());
        byte[] jpeg = Files.readAllBytes(document.toPath());
        // Every JPEG begins with the bytes FF D8.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        assertTrue(new File(activity.getExternalCacheDir(), "images/screenshot.jpg").length() > 0);

        dialog.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, whose stream is a content Uri from the app's
        // file provider, not a file Uri.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.exatools.soundmeter.fileprovider", shared.getAuthority());
    }

    private static RecordingResultDialog dialog(Activity activity) {
        return (RecordingResultDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void shareBeforeAResultAndStoragePermission() {
        MainActivity activity = TestApp.launch(true).get();
        // Built directly, with no screenshot taken, so sharing has nothing to send and shows the
        // error message instead.
        RecordingResultDialog dialog = new RecordingResultDialog(activity, "header") {
            @Override
            public void onOk() {
            }
        };
        dialog.show();
        dialog.findViewById(R.id.share_button).performClick();
        assertEquals(activity.getString(R.string.recording_error_message), text(dialog, R.id.message_text));

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Calls the permission callback directly, as the system would after its prompt: a denial
        // opens a dialog with the denied message, and a grant goes straight on to the document
        // picker.
        activity.onRequestPermissionsResult(568, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.denied_permission_storage), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        activity.onRequestPermissionsResult(568, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
