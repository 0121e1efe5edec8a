/*
 * Helpers the Robolectric tests share: starting the main screen as the launcher would, moving time
 * on in 50 ms steps, tapping through consent and the side menu, and reading private fields by
 * reflection. reset() should run before each test, because billing ownership and sign-in are
 * static and outlive a test.
 */
package com.rennenia.soundmeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.rennenia.soundmeter.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import billing.BillingHelper;
import gameservices.GameHelper;
import sidemenu.MenuAdapter;

/**
 * Starts the app as the launcher does and moves time on.
 */
public final class TestApp {
    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears what the stand-ins keep between tests in one process.
     */
    public static void reset() {
        BillingHelper.clearOwned();
        GameHelper.signedIn = false;
    }

    public static void ownPremium() {
        // The product stays owned at US$4.99 for every later billing connect until reset() runs.
        BillingHelper.setOwned(app().getString(R.string.product_premium), "US$4.99");
    }

    public static ActivityController<MainActivity> launch(boolean microphone) {
        if (microphone) {
            // Granted before the activity is built, so it finds the permission already held when
            // it starts.
            shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The package's launch intent, so the activity starts with what the launcher sends.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Moves app time on; real time passes too, for the meter's sampling timer.
     */
    public static void pass(long millis) {
        // Steps of 50 ms, rounded up, so pass(120) runs three steps, 150 ms in all; each step
        // sleeps in real time first, then runs the main-looper tasks due in that much app time.
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Runs the animation frames of a view for the given time, as the display would.
     */
    public static void frames(View view, long millis) {
        // 16 ms a frame is about 60 a second; computeScroll after each frame lets a scroller move
        // the view to its next position.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * First message, continue; follow-up, consent; the form closes and measuring starts.
     */
    public static void passConsent(Activity activity) {
        consent(activity);
        pass(1500);
    }

    /**
     * Taps through both consent messages; measuring starts from a setup that runs a second later.
     */
    public static void consent(Activity activity) {
        // The 300 ms lets the first message appear before its button is tapped; both messages use
        // the same button id.
        pass(300);
        click(activity, R.id.consent_primary_button);
        pass(600);
        click(activity, R.id.consent_primary_button);
    }

    /**
     * Taps the side menu's entry with the given id.
     */
    public static void menu(Activity activity, int id) {
        MenuAdapter adapter = field(activity, "menuAdapter");
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItemId(position) == id) {
                // The click goes to a fresh row that the adapter builds with no recycled view and
                // no parent; the first entry with a matching id wins.
                adapter.getView(position, null, null).performClick();
                return;
            }
        }
        throw new AssertionError("no menu entry " + id);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) {
        // Searches the class and then each superclass, so fields declared in a base class are
        // found; because the cast is unchecked, a wrong type fails where the caller assigns the
        // result.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
