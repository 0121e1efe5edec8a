/*
 * Runs the app for manual inspection, set up through system properties. "premium" turns on
 * ownership, "prefs" holds comma-separated key=value strings, "wav" is the microphone input,
 * "click" is a comma-separated list of steps, "seconds" is the app time run at the end, and "shot"
 * is the PNG path. Started screens form a stack of controllers, with the top screen last. After
 * every stretch of time and every click, follow() opens what the top screen started and pops what
 * finished. At the end it prints the visible text of the top screen and its dialogs and whether
 * the device vibrated, then draws the window to a file.
 */
package com.rennenia.soundmeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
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
    /**
     * Never empty after the first launch, and follow() never pops the bottom entry, so top()
     * always has a screen.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Test
    public void launch() throws Exception {
        Application app = TestApp.app();
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case.
        if (Boolean.getBoolean("premium")) {
            TestApp.ownPremium();
        }
        SharedPreferences.Editor settings = AppPrefsUtil.getPreferences(app).edit();
        // Each entry splits at its first '=': "units=db=a" stores "db=a" under "units". Entries
        // without '=', including the empty default, are skipped, and every value is stored as a
        // string.
        for (String setting : System.getProperty("prefs", "").split(",")) {
            if (setting.contains("=")) {
                settings.putString(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
            }
        }
        settings.commit();
        // With no "wav" property, Paths.get receives null and the run stops with an exception
        // before launch.
        Microphone.play(Microphone.readWav(Paths.get(System.getProperty("wav"))));
        screens.add(TestApp.launch(true));
        // An empty property splits into one empty string, which is skipped. Each step first lets a
        // second pass, so whatever the previous step started is showing before the next click.
        for (String name : System.getProperty("click", "").split(",")) {
            if (!name.isEmpty()) {
                pass(1000);
                System.out.println("click " + name + ": " + click(top(), name));
                follow();
            }
        }
        // Seconds may be fractional: "2.5" becomes 2500 ms, and the default is 5000.
        pass((long) (Double.parseDouble(System.getProperty("seconds", "5")) * 1000));
        Activity activity = top();
        System.out.println("== screen " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : dialogs(activity)) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        System.out.println("== device\nvibrated: " + (shadowOf(vibrator).getMilliseconds() > 0 ? shadowOf(vibrator).getMilliseconds() + " ms" : "no"));
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out window, since createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Follows every pass so that activities started during that time are opened on the stack.
     */
    private void pass(long millis) throws ClassNotFoundException {
        TestApp.pass(millis);
        follow();
    }

    /**
     * Does the host's part: opens the app's own activities that were started, with the intent the
     * app gave, pausing the screen below; hands a finished screen's result back to the one below,
     * which resumes. Intents to other apps are only printed.
     */
    private void follow() throws ClassNotFoundException {
        // The top can change inside this loop, so each next intent is asked of the current top
        // screen. Intents with no component or for another package are only printed.
        for (Intent started = shadowOf(top()).getNextStartedActivity(); started != null; started = shadowOf(top()).getNextStartedActivity()) {
            System.out.println("== started " + started);
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(top().getPackageName())) {
                screens.get(screens.size() - 1).pause();
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() takes the new screen through create, start and resume.
                screens.add(Robolectric.buildActivity(type, started).setup());
            }
        }
        // The bottom screen stays even when finishing, so the run always keeps one screen to
        // print.
        while (screens.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> finished = screens.remove(screens.size() - 1);
            finished.pause();
            int result = shadowOf(finished.get()).getResultCode();
            // The finished screen's own intent is handed back as the request, with the result code
            // and data read from its shadow.
            shadowOf(top()).receiveResult(finished.get().getIntent(), result, shadowOf(finished.get()).getResultIntent());
            screens.get(screens.size() - 1).resume();
            // The screen below is resumed before the finished one is stopped and destroyed, which
            // is the order Android uses.
            finished.stop().destroy();
            System.out.println("== back to " + top().getClass().getSimpleName() + ", result " + result);
        }
    }

    /**
     * The open dialogs of an activity, newest last.
     */
    private static List<Dialog> dialogs(Activity activity) {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context may wrap the activity, so the chain is unwrapped until the
            // activity or a non-wrapper is reached. Dialogs of other activities, and dismissed
            // ones, are left out.
            while (context instanceof ContextWrapper && context != activity) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == activity) {
                open.add(dialog);
            }
        }
        return open;
    }

    /**
     * A view id in the window or the newest open dialog, "menu:ID" for a side menu entry, or
     * "back"; "wait" only lets the second pass.
     */
    private static boolean click(Activity activity, String name) {
        if (name.equals("wait")) {
            return true;
        }
        if (name.equals("back")) {
            activity.onBackPressed();
            return true;
        }
        if (name.startsWith("menu:")) {
            // "menu:1050" opens the side-menu entry with id 1050, the part after the
            // five-character prefix.
            TestApp.menu(activity, Integer.parseInt(name.substring(5)));
            return true;
        }
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = activity.getWindow().getDecorView().findViewById(id);
        List<Dialog> dialogs = dialogs(activity);
        // The window is searched first, then the dialogs newest first, stopping at the first
        // match.
        for (int i = dialogs.size() - 1; i >= 0 && view == null; i--) {
            view = dialogs.get(i).findViewById(id);
        }
        // False when no view has the id, or when performClick reports that no click was handled.
        return view != null && view.performClick();
    }

    private static void print(View view) {
        // A hidden or gone view hides its whole subtree, so nothing below it is printed.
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
