/*
 * Checks the premium screen and its effect on the main screen under Robolectric. Billing here
 * answers as BillingManagerImpl and BillingHelper do: a product loads 300 ms after it is asked
 * for, and a purchase is only counted. Premium is owned only after TestApp.ownPremium(), which
 * must run before the activity is opened.
 */
package com.rennenia.soundmeter;

import static com.rennenia.soundmeter.TestApp.field;
import static com.rennenia.soundmeter.TestApp.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennenia.soundmeter.activity.MainActivity;
import com.rennenia.soundmeter.activity.PremiumActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import billing.BillingManagerImpl;
import common.AppPrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Before
    public void setUp() {
        // Owned products and the sign-in flag are static, so without this they would carry over
        // from an earlier test in the same process.
        TestApp.reset();
    }

    private static PremiumActivity open() {
        // Carries the same from_consent extra that the main screen's menu request holds, as the
        // last test checks.
        Intent intent = new Intent(TestApp.app(), PremiumActivity.class).putExtra("from_consent", true);
        return Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
    }

    private static int purchases(PremiumActivity activity) {
        // Reads the activity's private billing object by reflection to see how many purchases it
        // was asked for.
        return TestApp.<BillingManagerImpl>field(activity, "billing").getPurchaseRequests();
    }

    @Test
    public void purchaseStaysUnpaid() {
        PremiumActivity activity = open();
        assertEquals("Go Premium", ((TextView) activity.findViewById(R.id.premium_title_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premium_progress).getVisibility());

        // Tapped before the product arrives: remembered behind the loading overlay, then replayed.
        activity.findViewById(R.id.premium_apply_button).performClick();
        Dialog overlay = field(activity, "fullscreenDialog");
        assertTrue(overlay.isShowing());
        assertEquals(0, purchases(activity));
        // 400 ms covers the 300 ms product load in 50 ms steps; only after the load does the
        // remembered tap become the first purchase request and the overlay close.
        pass(400);
        assertEquals(View.GONE, activity.findViewById(R.id.premium_progress).getVisibility());
        assertEquals(1, purchases(activity));
        assertFalse(overlay.isShowing());

        activity.findViewById(R.id.premium_apply_button).performClick();
        assertEquals(2, purchases(activity));
        // A purchase request is only counted, so premium is never granted here.
        assertFalse(AppPrefsUtil.isPremium(activity));

        // The description fits, so there is nothing to scroll down to; scrolled, up shows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.premium_scroll_down).getVisibility());
        activity.onScrollChanged(activity.findViewById(R.id.premium_scroll), 0, 10, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premium_scroll_up).getVisibility());

        activity.findViewById(R.id.premium_cancel_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReturnsOk() {
        PremiumActivity activity = open();
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownedPremiumUnlocksMainActivity() {
        MainActivity main = TestApp.launch(true).get();
        TestApp.passConsent(main);
        assertEquals(View.GONE, main.findViewById(R.id.main_button_save).getVisibility());
        TestApp.menu(main, 995);
        // Kept so the premium screen's result can be handed back for this same request below.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertTrue(request.getBooleanExtra("from_consent", false));

        // Runs before open() so the premium screen finds the product owned as soon as it starts.
        TestApp.ownPremium();
        PremiumActivity activity = open();
        assertTrue(AppPrefsUtil.isPremium(activity));
        assertEquals(1337, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals("US$ 4.99", ((Button) activity.findViewById(R.id.premium_apply_button)).getText().toString());

        // Robolectric does not pass a finished activity's result back on its own; this delivers
        // 1337 by hand, and pass(100) lets the main screen apply it.
        shadowOf(main).receiveResult(request, 1337, null);
        pass(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_button_save).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_ad_holder).getVisibility());
        assertTrue((Boolean) field(main, "bannerHidden"));
    }
}
