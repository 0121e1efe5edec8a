package com.rennenia.soundmeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennenia.soundmeter.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.List;

import common.AppPrefsUtil;

/**
 * Starts the app as the launcher does, with the microphone fed from a WAV file, lets app time
 * pass, prints what the screen shows and writes a screenshot. Not part of the test run; see the
 * README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Application app = TestApp.app();
        if (Boolean.getBoolean("premium")) {
            TestApp.ownPremium();
        }
        SharedPreferences.Editor settings = AppPrefsUtil.getPreferences(app).edit();
        for (String setting : System.getProperty("prefs", "").split(",")) {
            if (setting.contains("=")) {
                settings.putString(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
            }
        }
        settings.commit();
        Microphone.play(Microphone.readWav(Paths.get(System.getProperty("wav"))));
        MainActivity activity = TestApp.launch(true).get();
        for (String name : System.getProperty("click", "").split(",")) {
            if (!name.isEmpty()) {
                TestApp.pass(1000);
                System.out.println("click " + name + ": " + click(activity, name));
            }
        }
        TestApp.pass((long) (Double.parseDouble(System.getProperty("seconds", "5")) * 1000));
        System.out.println("== screen");
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
            }
        }
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("== started " + started);
        }
        System.out.println("== device\nvibrated: " + (shadowOf(vibrator).getMilliseconds() > 0 ? shadowOf(vibrator).getMilliseconds() + " ms" : "no"));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A view id in the window or the newest open dialog, "menu:ID" for a side menu entry, or
     * "back"; "wait" only lets the second pass.
     */
    private static boolean click(MainActivity activity, String name) {
        if (name.equals("wait")) {
            return true;
        }
        if (name.equals("back")) {
            activity.onBackPressed();
            return true;
        }
        if (name.startsWith("menu:")) {
            TestApp.menu(activity, Integer.parseInt(name.substring(5)));
            return true;
        }
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = activity.getWindow().getDecorView().findViewById(id);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0 && view == null; i--) {
            if (dialogs.get(i).isShowing()) {
                view = dialogs.get(i).findViewById(id);
            }
        }
        return view != null && view.performClick();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
